#!/bin/sh
# Unpacks the AAR dependencies, generates the R classes with Debian's aapt and writes the
# resource apk and the test config that Robolectric reads.
set -e
T=target
mkdir -p $T/aarx $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=""
ASSETS=""
# The R packages that the library and compat classes import, besides the app's own
PKGS=$(grep -rhoE "^import com\.pelnenix\.android\.[a-z.]+\.R;" src/main/java | sed 's/^import //; s/\.R;$//' | sort -u | paste -sd: -)
for aar in $T/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=$T/aarx/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ "$scope" = test ]; then out=$T/test-classes; else out=$T/classes; fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  fi
  if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES="$RES -S $dir/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
  # AAR assets go into the apk as Android's build merges them (betterpickers' picker font).
  if [ "$scope" != test ] && [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then
    ASSETS="$ASSETS -A $dir/assets"
  fi
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A src/main/assets $ASSETS -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$PKGS" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.pelnenix.android
P
