#!/usr/bin/env bash
# Build steps Maven has no plugin for: the AARs' classes onto the class path, aapt for R and the resource APK
# that Robolectric loads, and the native stand-in library. Called by pom.xml in generate-sources.
# Usage: prepare.sh <project dir> <build dir>
set -euo pipefail
base=$1; out=$2
fw=/usr/share/android-framework-res/framework-res.apk
aars=$out/aar

# 0. Each AAR (copied by maven-dependency-plugin) unpacked into a folder of its own.
for a in "$aars"/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  fi
done

# 1. Each AAR's classes.jar, unpacked where javac and surefire look (the build's output folder).
#    GoBackend is left out: stubs/ holds the stand-in for the served one, which needs Android's native Go library.
mkdir -p "$out/classes"
stamp=$out/aar-classes.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$aars" -name classes.jar -newer "$stamp" | head -1)" ]; then
  for jar in "$aars"/*/classes.jar; do
    (cd "$out/classes" && jar xf "$jar")
  done
  rm -rf "$out/classes/META-INF" "$out/classes"/com/wireguard/android/backend/GoBackend*.class
  touch "$stamp"
fi

# 2. Library resources, made readable for Debian's aapt (framework-res of API 29): <id> tags as items, and the
#    API 31 attribute android:lStar dropped from the styleables that name it.
res=$out/aar-res
rm -rf "$res"; mkdir -p "$res"
dirs=()
for d in "$aars"/*/res; do
  n=$(basename "$(dirname "$d")")
  cp -r "$d" "$res/$n"
  dirs+=(-S "$res/$n")
done
grep -rlZ -e '<id ' -e 'android:lStar' "$res" | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"\s*\/>/d' -e '/<item name="android:lStar">/d'

# 3. R for the app and for each library whose classes read their own R; the resource APK.
gen=$out/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
libs=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.customview.poolingcontainer
libs=$libs:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.media:androidx.media3.exoplayer
libs=$libs:androidx.media3.ui:androidx.mediarouter:androidx.recyclerview:androidx.savedstate:androidx.startup
libs=$libs:com.google.android.gms.base:com.google.android.gms.common:com.google.android.gms.cast
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${dirs[@]}" "${assets[@]}" --extra-packages "$libs" -I "$fw" -F "$out/resources.ap_"

# 4. Where Robolectric finds the manifest and the resource APK (its binary resource mode).
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.callanex.streamlab.next
PROPS

# 5. The native stand-in library (stubs/native), loaded by System.loadLibrary("streamlab_zt").
if ls "$base"/stubs/native/*.c >/dev/null 2>&1; then
  jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p "$out/native"
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" "$base"/stubs/native/*.c -o "$out/native/libstreamlab_zt.so"
fi
