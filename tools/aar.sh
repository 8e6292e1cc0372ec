#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes into target/classes),
# then compiles the app's resources with theirs by Debian's aapt: target/app.apk, and R.java for the app
# (package form) and for each library, and points Robolectric at them (test_config.properties).
set -e
cd "$(dirname "$0")/.."
T=${1:-target}
grep -v '^ *#' sources.list | xargs -r ls > /dev/null  # each listed file exists
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
args=()
for a in $T/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes
  if [ -n "$(ls $d/res 2>/dev/null)" ]; then
    # aapt v1 knows no <id> tag, and refuses re-declared android: attributes that carry a format.
    sed -i -E 's/<id name=/<item type="id" name=/; /<attr [^>]*name="android:/ s/ format="[^"]*"//' $d/res/values*/*.xml
    args+=(-S $d/res)
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  fi
done
[ ! -d src/main/assets ] || args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --custom-package form --extra-packages ${pkgs#:} -M src/main/AndroidManifest.xml -S src/main/res \
  "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=form\n' \
  "$PWD/$T/app.apk" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
