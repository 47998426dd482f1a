#!/bin/bash
# Android resources for the Maven build: unpacks the library .aar files that
# maven-dependency-plugin copied, compiles every resource with Debian's aapt into R.java and
# target/resources.ap_, and tells Robolectric where they are.
set -e
T=target
# Nothing to redo while the resources are older than the last run (a clean build always runs).
[ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml -newer $T/resources.ap_)" ] && exit 0
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f classes.jar 'res/*' AndroidManifest.xml -d $d || true
  [ -f $d/classes.jar ] && { unzip -qo $d/classes.jar -d $T/classes -x META-INF/MANIFEST.MF || true; }
  if [ -d $d/res ]; then
    # aapt 1 knows neither <id name=".."/> nor API 31 attributes such as android:lStar
    [ -f $d/res/values/values.xml ] && sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' $d/res/values/values.xml
    res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
for f in $T/aar-test/*.aar; do
  [ -f $T/aar/$(basename $f) ] && continue
  unzip -p $f classes.jar > $T/lib.jar && { unzip -qo $T/lib.jar -d $T/test-classes -x META-INF/MANIFEST.MF || true; }
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.magnetite
P
