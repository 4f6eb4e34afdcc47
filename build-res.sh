#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies has put the AARs
# in target/aar/main (compile and runtime) and target/aar/test (test only). Does what the Android Gradle
# plugin would do:
#  1. unzips each AAR, its classes.jar (and libs/*.jar) into target/classes or target/test-classes
#  2. copies the app's res and every AAR's res to target/res, in the form Debian's aapt v1 reads
#  3. aapt -> target/generated-sources/r/**/R.java (the app's and every AAR package's) and target/app.ap_
#  4. patches R.java where aapt v1 cannot express what the libraries expect
set -euo pipefail; shopt -s nullglob
T=${1:-target}; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "needs: apt-get install aapt android-framework-res" >&2; exit 1; }

for s in main:classes test:test-classes; do
  mkdir -p $T/${s#*:}
  for a in $T/aar/${s%%:*}/*.aar; do rm -rf ${a%.aar}; unzip -qo $a -d ${a%.aar}; done
  for j in $T/aar/${s%%:*}/*/classes.jar $T/aar/${s%%:*}/*/libs/*.jar; do
    unzip -qo "$j" -d $T/${s#*:}
  done
  rm -f $T/${s#*:}/META-INF/MANIFEST.MF
done

rm -rf $T/res $T/generated-sources/r; mkdir -p $T/res $T/generated-sources/r
cp -r src/main/res $T/res/app
# aapt v1 has no res/navigation type: nav graphs go to res/xml, @navigation/x -> @xml/x (R.navigation added below)
NAV=$(ls $T/res/app/navigation 2>/dev/null | sed 's/\.xml$//' || true)
if [ -n "$NAV" ]; then mkdir -p $T/res/app/xml; mv $T/res/app/navigation/* $T/res/app/xml/; rmdir $T/res/app/navigation; fi
S=(-S $T/res/app); P=()
for d in $T/aar/main/*/; do
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  [ -n "$(ls -A $d/res 2>/dev/null)" ] || continue
  cp -r $d/res $T/res/$(basename $d); S+=(-S $T/res/$(basename $d))
done
find $T/res -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<attr name="android:lStar"\s*/>##g'
find $T/res -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i -E 's#="@id/#="@+id/#g'
find $T/res/app -name '*.xml' -print0 | xargs -0 -r sed -i 's#@navigation/#@xml/#g'

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -I $FW \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J $T/generated-sources/r -F $T/app.ap_

# core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar (an API 31 attr that aapt's API 29
# framework lacks): alias it to the app-namespace lStar attr at the same TypedArray index
find $T/generated-sources/r -name R.java -print0 | xargs -0 -r sed -i -E \
  's#^(\s*)public static final int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#'
APP_R=$T/generated-sources/r/com/taldemex/op/R.java
if [ -n "$NAV" ]; then
  { echo "    public static final class navigation {"
    for n in $NAV; do echo "        public static final int $n = xml.$n;"; done
    echo "    }"; echo "}"; } > $T/nav.tmp
  sed -i '$ d' $APP_R; cat $T/nav.tmp >> $APP_R; rm $T/nav.tmp
fi
echo "aapt: ${#P[@]} AAR packages, $((${#S[@]}/2 - 1)) AAR res dirs -> $T/app.ap_"
