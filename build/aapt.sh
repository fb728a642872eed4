#!/usr/bin/env bash
# Makes R and the resource package with Debian's aapt, and puts the AARs' classes on the class paths.
#   $1: the framework-res.apk to link against
set -euo pipefail
cd "$(dirname "$0")/.."
fw="$1"
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-res" "$t/generated-sources/r"
res_args=() pkgs=()
for scope in main test; do
  dest="$t/classes"; [ "$scope" = test ] && dest="$t/test-classes"
  for aar in "$t/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -f "$t/aars/main/$name.aar" ] && continue
    work="$t/aar-res/$name"
    mkdir -p "$work"
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$work" 2>/dev/null || true
    [ -f "$work/classes.jar" ] && unzip -qo "$work/classes.jar" -d "$dest"
    for j in "$work"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    [ "$scope" = test ] && continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
    if [ -d "$work/res" ]; then
      # aapt v1 reads neither <id name=".."/> shorthand nor android:lStar (API 31).
      find "$work/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
        -e 's|android:lStar|android_lStar|g' {} +
      res_args+=(-S "$work/res")
    fi
    if [ -n "$pkg" ] && { [ -d "$work/res" ] || [ -s "$work/R.txt" ]; }; then pkgs+=("$pkg"); fi
  done
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" \
  -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -J "$t/generated-sources/r" ${extra:+--extra-packages "$extra"} -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.smart.android.smartcolor
PROPS
