#!/usr/bin/env bash
# Makes R and the resource package with Debian's aapt, from src/main/res, the manifest and the AARs'
# resources, puts each AAR's classes on the class path and writes Robolectric's test config.
# Usage: aapt.sh <build dir>
set -euo pipefail
B=$1; cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$B/aar-res" "$B/generated-sources/r"; mkdir -p "$B/aar-res" "$B/generated-sources/r" "$B/classes" "$B/test-classes/com/android/tools"
S=() PKGS=()
for aar in "$B"/aars/*.aar; do
  n=$(basename "$aar" .aar); d="$B/aar-res/$n"; mkdir -p "$d"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$B/classes"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt2-only forms that Debian's aapt (API 29) does not take
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    S+=(-S "$d/res")
    PKGS+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -J "$B/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${S[@]}" -A src/main/assets -I "$FRAMEWORK" --extra-packages "$EXTRA" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.wellaza.grounznewyork
P
