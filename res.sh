#!/bin/bash
# Unzips every AAR's classes onto the class path and links all resources with Debian's aapt into
# R classes and the resource APK that Robolectric loads. $1: the build directory.
set -e
t=${1:-target}
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
S=(); P=()
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -q -o $a -d $d
  c=$t/classes; [ "$(basename $d)" = monitor ] && c=$t/test-classes
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $c
  if [ -d $d/res ]; then
    find $d/res -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find $d/res -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
pk=$(IFS=:; echo "${P[*]}")
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" --auto-add-overlay --extra-packages "$pk" -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(realpath $t)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zallevex.chromecast
P
