#!/bin/sh
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aar (their classes
# into target/classes), then links the app's and the libraries' resources with Debian's aapt:
# target/resources.ap_ for Robolectric and the libraries' R classes in target/generated-sources/aapt.
# The app's own R is the committed src/main/java/com/tordenia/seagull/R.java.
set -e
cd "$(dirname "$0")/.."
out=target/generated-sources/aapt
mkdir -p $out target/classes target/aar-unpacked
res=""
packages=""
for aar in target/aar/*.aar; do
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    res="$res -S $dir/res"
  fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res $res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ -J $out --extra-packages "${packages#:}"
rm $out/com/tordenia/seagull/R.java
