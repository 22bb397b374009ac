#!/usr/bin/env bash
# Android build step run by Maven (antrun, generate-sources): expands the AARs' classes onto the
# class path, makes R.java and the resource package with Debian's aapt, writes Robolectric's
# test_config.properties and builds the native library DVBApp loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-x $T/generated-sources/r $T/jni
RES=()
for aar in $T/aar/*.aar; do
  x=$T/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$x" ]; then
    mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
  fi
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d $T/classes -x 'META-INF/*'
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then RES+=(-S "$x/res"); fi
done
PKGS=androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.constraintlayout.widget:androidx.vectordrawable:androidx.customview:androidx.drawerlayout:androidx.loader:androidx.cursoradapter:androidx.viewpager:androidx.activity:androidx.lifecycle:androidx.savedstate:androidx.interpolator
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${RES[@]}" "${ASSETS[@]}" --extra-packages $PKGS \
  -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.galvinix.dvbplayer
PROPS
gcc -shared -fPIC -O2 -o $T/jni/libnative-lib.so src/main/cpp/native-lib.c
