#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the androidx AARs into the class path, makes R and
# the linked resource package with aapt, points Robolectric at them, and makes the certificate of the
# school's server stand-in (stubs/server). Arguments: target dir, framework-res.apk, store password, the stand-in's loopback address.
set -euo pipefail
target=$1; framework=$2; storepass=$3; address=${4:-127.0.0.1}
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(); packages=com.brivenor.eso
for aar in "$target"/aars/*/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' >/dev/null 2>&1 || true
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' >/dev/null 2>&1 || true; done
    # this aapt rejects <id name="x"/> in values: write it as an item
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

# AARs that only the tests use (Robolectric's androidx.test): their classes go with the test classes
for dir in "$target"/test-aars/*/; do
  [ -d "$target/aars/$(basename "$dir")" ] && continue
  for aar in "$dir"*.aar; do unzip -qo -p "$aar" classes.jar > "$target/test.jar" && unzip -qo "$target/test.jar" -d "$target/test-classes" -x 'META-INF/*' >/dev/null 2>&1 || true; done
done
rm -f "$target/test.jar"

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.brivenor.eso
PROPS

# the stand-in server's certificate names the app's hosts; the tests trust it (surefire's argLine)
if [ ! -f "$target/stubs.p12" ]; then
  san=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "dns:%s,", $i}' "$base/stubs/hosts")
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=school server stand-in" \
    -ext "SAN=${san}ip:127.0.0.1" -storetype PKCS12 -keystore "$target/stubs.p12" \
    -storepass "$storepass" -keypass "$storepass" >/dev/null 2>&1
fi
sed "s/^127\.0\.0\.1 /$address /" "$base/stubs/hosts" > "$target/hosts"
