#!/bin/bash
# Run by Maven (generate-sources) from the project dir. Puts AAR classes on the class paths,
# merges app + AAR resources, runs Debian aapt (R.java, target/resources.ap_) and writes
# Robolectric's test_config.properties.
set -e
[ -f /usr/share/android-framework-res/framework-res.apk ] && command -v aapt >/dev/null && command -v unzip >/dev/null || { echo "res.sh: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
T=$PWD/target; A=$T/aar; R=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$A" "$R"; mkdir -p "$A" "$R" "$T/classes" "$T/test-classes/com/android/tools"
new=1; cmp -s "$T/aars.txt" "$T/classes/.aars" && new=0
S=(-S src/main/res); P=app.zalrevel.android; i=0
for f in $(tr ':' ' ' < "$T/aars.txt"); do
  i=$((i+1)); d=$A/$i
  unzip -qo "$f" classes.jar "libs/*" "res/*" AndroidManifest.xml R.txt -d "$d" >/dev/null 2>&1 || [ $? = 11 ]
  case $f in */androidx/test/*) out=$T/test-classes; test=1;; *) out=$T/classes; test=0;; esac
  if [ $new = 1 ]; then
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x META-INF/MANIFEST.MF -d "$out"
    done
  fi
  [ $test = 1 ] && continue
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P=$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
cp "$T/aars.txt" "$T/classes/.aars"
# Debian's aapt (framework API 29) rejects <id> tags and attributes newer than API 29.
find "$A" -path '*/res/*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name=#<item type="id" name=#g' \
  -e '/<attr name="android:lStar"/d' -e 's#android:lStar="[^"]*"##g' \
  -e '/<(macro|overlayable|staging-public-group|public) /d' {} +
AS=(); [ -d src/main/assets ] && AS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $FW \
  "${S[@]}" "${AS[@]}" -J "$R" -F "$T/resources.ap_" --extra-packages "$P"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=app.zalrevel.android
P
