#!/usr/bin/env bash
# The Android steps Maven has no plugin for. exec-maven-plugin runs this at generate-sources,
# after maven-dependency-plugin has copied every AAR (transitive ones too) to target/aar/<scope>/.
#   1. unpack each AAR; its classes.jar (+ libs/*.jar) go into target/classes
#      (target/test-classes for test-scope AARs), so every compiler and Surefire sees them
#   2. aapt: src/main/res + each AAR's res -> target/android/resources.ap_, and R.java for the
#      app package and for every library package, all with the ids of that one resource table
#   3. javac the R classes into target/classes
#   4. gcc stubs/native/*.c (the native-lib stand-in) -> target/native/libnative-lib.so (Surefire: -Djava.library.path)
#   5. Robolectric's com/android/tools/test_config.properties (binary resources)
# Usage, from the project directory: bash android.sh <JDK home>
# Needs Debian's aapt, android-framework-res, unzip and gcc.
set -euo pipefail
shopt -s nullglob
JDK=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29 resources, for aapt -I
T=$PWD/target
MANIFEST=$PWD/src/main/AndroidManifest.xml
package_of() { grep -o ' package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
APP_PACKAGE=$(package_of "$MANIFEST")

# 1. AARs
res=() assets=() packages=()
rm -rf "$T/aar-unpacked"
mkdir -p "$T/classes" "$T/test-classes"
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=$T/aar-unpacked/$scope/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    unzip -qo "$jar" -d "$out"
  done
  [ "$scope" = test ] && continue        # test AARs (androidx.test:monitor) bring classes only
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -n "$(ls -A "$dir/assets" 2>/dev/null)" ] && assets+=(-A "$dir/assets")
  [ -s "$dir/R.txt" ] && packages+=("$(package_of "$dir/AndroidManifest.xml")")
done
# test AARs are built by a newer Kotlin whose .kotlin_module files crash Kotlin 1.7's test-compile
rm -f "$T"/test-classes/META-INF/*.kotlin_module

# 2. resources: the app's res first (the first -S wins), then the libraries' as overlays
[ -d src/main/assets ] && assets=(-A "$PWD/src/main/assets" "${assets[@]}")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | { grep -vx "$APP_PACKAGE" || true; } | paste -sd: -)
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r" "$T/android"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$PWD/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$T/android/resources.ap_"

# 3. R classes (sources stay in target/generated-sources/r for reading)
"$JDK/bin/javac" -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

# 4. JNI library, loaded by System.loadLibrary("native-lib")
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
  -o "$T/native/libnative-lib.so" stubs/native/*.c

# 5. where Robolectric finds the manifest and the compiled resources
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS

# copy-dependencies copies afresh next time, so no stale AAR stays after a version change
rm -rf "$T/aar"
