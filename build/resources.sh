#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res for aapt), then links the app's and
# the AARs' resources with Debian's aapt 1, writing R.java for every R package and the resource
# package that Robolectric loads (through com/android/tools/test_config.properties).
# Usage: build/resources.sh TARGET_DIR
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
top=$(pwd)
aars="$T/aar"; gen="$T/generated-sources/r"
mkdir -p "$aars" "$T/classes" "$gen"
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$aars/$n"
  [ -f "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -x "META-INF/*" -d "$T/classes" || [ $? = 11 ]; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 wants <item type="id"> in values, and no format on an android: attr inside a styleable.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
  fi
  touch "$d/.done"
done
# ids that AAR layouts refer to as @id/x before any @+id/x are declared in values.
ids="$T/aar-ids/res/values"; mkdir -p "$ids"
{ echo '<resources>'
  cat "$aars"/*/res/layout*/*.xml 2>/dev/null | grep -oE '"@id/[A-Za-z0-9_]+"' | sort -u | sed -E 's#"@id/(.*)"#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > "$ids/ids.xml"
args=(-S src/main/res -S "$T/aar-ids/res"); pkgs="com.calvotro.clhaze:com.calvotro.clover_app:com.calvotro.clover_cloud"
for d in "$aars"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs="$pkgs:$p"
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$T/resources.ap_" --extra-packages "$pkgs"
cfg="$T/test-classes/com/android/tools"; mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.calvotro.jewel
PROPS
