#!/usr/bin/env bash
# Build step run by Maven (initialize): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path (target/classes), makes R for the app and every AAR package
# plus the resources apk that Robolectric loads, with Debian's aapt, and builds the native
# photo-decoder stand-in (stubs/native) with gcc.
set -euo pipefail
target=$1; framework=$2; jhome=$3
root=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$target/aar-x" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/classes" "$target/generated-sources/r" "$target/native" \
         "$target/test-classes/com/android/tools"
res=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ]; then
    # aapt 1 does not take <id name="x"/> in values files
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.cvr100btest
PROPS
gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" \
  "$root/stubs/native/hs_raw2bmp.c" -o "$target/native/lib_HS_idcard.so"
gcc -shared -fPIC -x c /dev/null -o "$target/native/lib_HS_100NMLin.so"
