#!/bin/bash
# Run by Maven (generate-sources) in target/: unpacks the AARs, puts their classes on the class path,
# and has Debian's aapt make R for the app and the libraries and the resources .ap_ that Robolectric reads.
set -e
base=$1; framework=$2
S=; P=; mkdir -p classes test-classes generated-sources/r
for f in aar-files/*.aar; do
  d=aar/$(basename $f .aar)
  [ -d $d ] || (mkdir -p $d && cd $d && jar xf ../../$f && cd ../../classes && [ ! -f ../$d/classes.jar ] || jar xf ../$d/classes.jar)
  [ -d $d/res ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && P="$P:$p"
done
# Debian's aapt (API 29) rejects android:lStar and the <id name="x"/> tag
find aar -path '*/res/*' -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -M $base/src/main/AndroidManifest.xml \
  -S $base/src/main/res $S -I $framework -J generated-sources/r -F app.ap_
mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=dev.soldavo.android.melnovel.lite\n' \
  $PWD/app.ap_ $base/src/main/AndroidManifest.xml > test-classes/com/android/tools/test_config.properties
