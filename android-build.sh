#!/usr/bin/env bash
# Build steps Maven can't do alone (run by exec-maven-plugin at generate-sources):
# unpack the AARs' classes and the PullToRefresh apklib, fetch zepto.min.js from npm
# into the assets, and let Debian's aapt make the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/apklib $T/assets $T/generated-sources/r $T/test-classes/com/android/tools $T/npm
aar_res=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/classes; case "$name" in androidx.test*) out=$T/test-classes ;; esac
  unzip -qo "$aar" classes.jar -d "$T/aars/$name" 2>/dev/null && unzip -qo "$T/aars/$name/classes.jar" -d "$out"
  unzip -qo "$aar" 'res/*' -d "$T/aars/$name" 2>/dev/null || true
  [ -n "$(ls -A "$T/aars/$name/res" 2>/dev/null)" ] && aar_res+=(-S "$T/aars/$name/res")
done
unzip -qo $T/aars/*pulltorefresh*.apklib -d $T/apklib
if [ ! -f $T/npm/zepto.min.js ]; then
  (cd $T/npm && npm pack -q zepto@1.2.0 >/dev/null && tar -xzf zepto-1.2.0.tgz package/dist/zepto.min.js && mv package/dist/zepto.min.js .)
fi
cp -r src/main/assets/. $T/assets/ && cp $T/npm/zepto.min.js $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $T/apklib/res "${aar_res[@]}" \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --custom-package com.handmark.pulltorefresh.library \
  --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  -F $T/resources.ap_
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
