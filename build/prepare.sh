#!/bin/bash
# Unpacks the androidx libraries that maven-dependency-plugin copied into target/deps onto the class
# path (target/classes), then packages the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ and compiles the libraries' R classes.
set -e
t=$PWD/target c=$PWD/target/classes g=$PWD/target/r
rm -rf $t/aar $g
mkdir -p $c $g
res= pk=
for f in $t/deps/*.jar; do (cd $c && jar xf $f); done
for f in $t/deps/*.aar; do
  d=$t/aar/$(basename $f .aar)
  mkdir -p $d && (cd $d && jar xf $f)
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then (cd $c && jar xf $j); fi; done
  if [ -d $d/res ]; then
    res="$res -S $d/res"
    pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
# Mends what aapt fails on against the API 29 framework resources.
sed -i 's/<id name="\([^"]*\)" *\/>/<item name="\1" type="id"\/>/g' $t/aar/*/res/values*/*.xml
rm -rf $t/aar/core-splashscreen-*/res/values-v31
sed -i '/<attr name="android:lStar"\/>/d' $t/aar/core-1*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pk#:} -J $g -F $t/resources.ap_
rm $g/com/dornevio/app/R.java
# androidx.core reads the index of the attribute dropped above.
sed -i 's/^\(.*\)ColorStateListItem_lStar=\([0-9]*\);/&\n\1ColorStateListItem_android_lStar=\2;/' $(find $g -name R.java)
javac -nowarn -d $c $(find $g -name R.java)
