#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): puts the AARs' classes on the class path, makes R for
# the app and every library with one aapt run, writes Robolectric's test config, and makes the
# certificate, trust store and hosts file that point the code's HTTPS hosts at the stubs/ servers.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/libres $T/libjar $T/stubs
res_args=() packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -p "$aar" classes.jar > $T/libjar/$name.jar
  unzip -qo $T/libjar/$name.jar -d $T/classes
  packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)")
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    rm -rf $T/libres/$name && unzip -qo "$aar" 'res/*' -d $T/libres/$name
    # Android 10's aapt reads neither the <id name=""/> shorthand nor API 31's android:lStar.
    find $T/libres/$name/res -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S $T/libres/$name/res)
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.zenremex.voice$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ >/dev/null
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name '*.java')
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zenremex.voice
PROPS
S=$T/stubs
if [ ! -f $S/truststore.p12 ]; then
  keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias stub -dname CN=stubs \
    -ext SAN=dns:updates.example,dns:im-relay.example,dns:localhost -keystore $S/keystore.p12 \
    -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias stub -keystore $S/keystore.p12 -storepass changeit -file $S/stub.crt 2>/dev/null
  keytool -importcert -noprompt -alias stub -file $S/stub.crt -keystore $S/truststore.p12 \
    -storetype PKCS12 -storepass changeit 2>/dev/null
fi
echo "127.0.0.1 localhost updates.example im-relay.example" > $S/hosts
