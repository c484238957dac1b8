#!/usr/bin/env bash
# The build's resource step (run by Maven after copy-dependencies): unpacks the AARs in target/aar,
# puts their classes beside the app's, links all resources with Debian's aapt, pinning R.java's ids,
# and writes the config by which Robolectric finds the app.
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
rm -rf $t/res $t/gen && mkdir -p $t/gen $t/classes/com/android/tools
cp -r src/main/res $t/res
# a style's name has '.' where R has '_'
awk 'BEGIN { print "<resources>" } / class / { type = $5 } / int / { name = $4; sub(/;/, "", $6)
  if (type == "style") gsub(/_/, ".", name); print "<public type=\"" type "\" name=\"" name "\" id=\"" $6 "\"/>" }
  END { print "</resources>" }' src/main/java/cn/garbero/app/R.java > $t/res/values/public.xml
res=(-S $t/res -S $cap/res) pkgs=
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -q $aar -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ ! -d $d/res ] || res+=(-S $d/res)
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# aapt1 takes ids only as <item type="id">
grep -rl --include=values.xml '<id name=' $t/aar | xargs -r sed -i 's/<id name=/<item type="id" name=/'
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A $cap/assets -F $t/app.apk -m -J $t/gen --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
printf '%s\n' android_resource_apk=$t/app.apk android_merged_manifest=$PWD/src/main/AndroidManifest.xml \
  android_merged_assets=$PWD/$cap/assets android_custom_package=cn.garbero.app > $t/classes/com/android/tools/test_config.properties
