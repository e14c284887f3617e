#!/usr/bin/env bash
# Build step run by exec-maven-plugin (generate-sources): puts the AARs' classes on the class path,
# compiles the resources with aapt v1 into R.java and a resources apk, and writes Robolectric's config.
set -euo pipefail
gen=$1
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$gen"; mkdir -p "$t/aar-x" "$gen" "$t/android" "$t/classes" "$t/test-classes"
res=(); pkgs=()
for scope in compile provided runtime test; do
  [ -d "$t/aar/$scope" ] || continue
  dest=$t/classes; [ "$scope" = test ] && dest=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar); mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*'; done
    [ "$scope" = test ] && continue
    if [ -d "$x/res" ]; then
      find "$x/res" -name '*.xml' -exec sed -i -E -e 's#<id name=("[^"]*")#<item type="id" name=\1#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' -e 's#"@id/#"@+id/#g' {} +
      res+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"); fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$extra" -J "$gen" -F "$t/android/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/android/resources.ap_
android_custom_package=com.mitaria.conferencecaller
P
