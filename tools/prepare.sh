#!/usr/bin/env bash
# Android build step that Maven lacks: fetches the AARs listed in tools/aars.txt, unpacks their
# classes into target/classes, makes R.java and the resource APK with Debian's aapt v1, compiles R,
# and writes Robolectric's test_config.properties. Runs in Maven's generate-sources phase.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/gen $T/assets target/classes target/test-classes/com/android/tools

if [ ! -f $T/aars/fetched ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done < tools/aars.txt
    echo '</dependencies></project>'
  } > $T/aars/pom.xml
  mvn -B -q -f $T/aars/pom.xml dependency:copy-dependencies -DoutputDirectory=. -Dmdep.stripVersion=true
  touch $T/aars/fetched
fi

rm -rf $T/lib && mkdir -p $T/lib
packages=()
res_args=()
for aar in $T/aars/*.aar; do
  d=$T/lib/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    res_args+=(-S "$d/res")
    # aapt v1 against API 29 rejects a few newer forms in the libraries' resources.
    find "$d/res" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
      -e 's/<dimen name="\([^"]*\)">\([^<]*%\)<\/dimen>/<item name="\1" type="dimen">\2<\/item>/g' \
      -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' \
      -e 's/<attr format="[^"]*" name="\(android:[^"]*\)"/<attr name="\1"/g' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
done

rm -rf $T/gen && mkdir -p $T/gen
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK --extra-packages "$extra" -J $T/gen -F $T/resources.ap_
javac -nowarn -d target/classes $(find $T/gen -name '*.java')

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.alvalix.sundry_food_clock
EOF
