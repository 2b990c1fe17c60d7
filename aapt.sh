#!/bin/bash
# Builds R.java and the resource package from src/main/res and the res of every unpacked AAR.
set -e
t=target; mkdir -p $t/generated-sources/r
res=""; pk=""
for d in $t/aar/*/; do
  [ -d $d/res ] && res="$res -S $d/res"
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2); pk="$pk:$p"
done
# The app's assets (src/main/assets) and the tests' (src/test/assets) go into one folder for aapt.
rm -rf $t/assets; mkdir -p $t/assets
for a in src/main/assets src/test/assets; do [ -d $a ] && cp -r $a/. $t/assets/; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -A $t/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pk#:}" \
  -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.taltario.pi.solo.camera
END
rm -f $t/generated-sources/r/com/taltario/pi/solo/camera/Manifest.java
