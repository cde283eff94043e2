#!/usr/bin/env bash
# The Android part of the build, called by Maven (exec-maven-plugin) at generate-sources:
# protobuf classes, the AARs' classes, R and the resource apk (Debian's aapt), Robolectric's
# test_config.properties, and the stand-in native library.
# $1: the build directory (target).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" \
  "$out/generated-sources/proto" "$out/native" "$out/aar-res"

# protobuf
protoc -I"$root/src/main/proto" -I/usr/include --java_out="$out/generated-sources/proto" \
  $(cd "$root/src/main/proto" && find . -name '*.proto' | sed 's|^\./||')

# AARs: classes into the build, res/ and package names for aapt
res_args=() packages=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar-res/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
    [ -f "$dir/classes.jar" ] && (cd "$out/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done

# R and the resource apk
aapt package -f -m -J "$out/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.melreto.map
PROPS

# the stand-in of the library that tool/Native loads
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$out/native/libnative.so" "$root/stubs/native/native.c"
