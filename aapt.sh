#!/bin/bash
# Run by Maven (generate-sources) from the project dir, after the AARs were copied to target/aar/.
# $1 = path of the android-all jar (only its android.R$attr constants are read).
# 1) puts every AAR's classes.jar (and libs/*.jar) on the class path (unzipped into target/classes)
# 2) compiles src/main/res + the AARs' res with aapt2: R.java for the app and each AAR package, and a resource APK
# 3) tells Robolectric where the manifest and the resource APK are (com/android/tools/test_config.properties)
set -e
T=target; FW=/usr/share/android-framework-res/framework-res.apk   # Debian android-framework-res = API 29
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/res/stub/res/values
# android:* attrs newer than API 29 (android:lStar in androidx.core >= 1.7 ...) at their real ids, as a 2nd -I package
export LC_ALL=C
aapt2 dump resources $FW | sed -n 's/.*resource 0x0101[0-9a-f]* attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > $T/res/fw-attrs.txt
{ echo '<resources>'
  javap -cp "$1" -constants 'android.R$attr' | sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' | sort |
    join -v1 - $T/res/fw-attrs.txt | while read n v; do printf '<attr name="%s"/><public type="attr" name="%s" id="0x%08x"/>\n' $n $n $v; done
  echo '</resources>'; } > $T/res/stub/res/values/attrs.xml
echo '<manifest package="android"/>' > $T/res/stub/AndroidManifest.xml
aapt2 compile --dir $T/res/stub/res -o $T/res/stub.zip
aapt2 link --manifest $T/res/stub/AndroidManifest.xml $T/res/stub.zip -o $T/res/android-stub.apk
R=(); PKGS=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o "$d.flat.zip"; R+=(-R "$d.flat.zip")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o $T/res/app.flat.zip
PKGS+=(com.welrovan.smart.android.news com.welrovan.smart.android.theme com.welrovan.smart.android.weather)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt2 link -I $FW -I $T/res/android-stub.apk --manifest src/main/AndroidManifest.xml --auto-add-overlay $([ -d src/main/assets ] && echo -A src/main/assets) \
  "${R[@]}" -R $T/res/app.flat.zip ${EXTRA:+--extra-packages $EXTRA} --java $T/generated-sources/r -o $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
P
