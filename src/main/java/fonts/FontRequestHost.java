package fonts;

/**
 * Host that posts the reply tasks (TypefaceReplyTask, FontFailureTask); they take it but use none
 * of its members.
 */
public class FontRequestHost {
}
