#!/bin/bash
# Run by Maven (exec-maven-plugin) after the AARs are copied to target/aar: puts their classes.jar on the
# class path (target/classes), links their resources with Debian's aapt into R classes and res.apk, and
# tells Robolectric where those are.
set -e
cd target
mkdir -p classes gen test-classes/com/android/tools
res=() pkgs=()
for a in aar/*.aar; do
  d=aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J gen -F res.apk
javac -nowarn -d classes $(find gen -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.example.unitv\n' \
  "$PWD/res.apk" "$(dirname "$PWD")/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
