/*
 * Appends the class's simple name and the separator to the caller's builder, then returns
 * everything the builder now holds.
 */
package app.log;

public class LogTags {
    public static String buildTag(Class<?> cls, StringBuilder sb, String separator) {
        sb.append(cls.getSimpleName());
        sb.append(separator);
        return sb.toString();
    }
}
