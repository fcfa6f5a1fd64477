#!/usr/bin/env bash
# Unpacks the copied AARs, puts their classes into this module's classes, and links the app's
# resources with theirs through Debian's aapt: R.java for com.lorradex, one.sozv.chatkit and every
# AAR package, the resource apk, and the test_config.properties that Robolectric reads.
# Usage: link.sh <target dir> <src/main dir> <framework-res.apk>
set -euo pipefail
target=$1 main=$2 framework=$3
aars=$target/aars unpacked=$target/aar gen=$target/generated-sources/r classes=$target/classes
mkdir -p "$unpacked" "$gen" "$classes/com/android/tools" "$target/assets"
res_args=(-S "$main/res") packages=one.sozv.chatkit
for aar in "$aars"/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  # The API 29 framework-res that aapt links against has no android:lStar, and this aapt reads
  # ids only in their <item type="id"> form.
  [ -f "$dir/res/values/values.xml" ] && sed -i -e '/name="android:lStar"/d' \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
assets=$main/assets
[ -d "$assets" ] || assets=$target/assets
aapt package -f -m -J "$gen" -M "$main/AndroidManifest.xml" "${res_args[@]}" -A "$assets" \
  -I "$framework" --auto-add-overlay --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=com.lorradex
PROPS
