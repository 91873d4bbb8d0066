#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven resolved, makes R and the resource
# package with Debian's aapt, writes Robolectric's test config and makes the stub server's
# certificate, trust store and host mapping.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "aapt and android-framework-res are needed: see README" >&2; exit 1; }

mkdir -p $T/classes $T/test-classes $T/aars $T/generated-sources/r
runtime=$(tr ':' '\n' < $T/aar-runtime.txt)
resdirs=(-S src/main/res)
packages=()
for aar in $runtime; do
  dir=$T/aars/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither API-30+ folders nor some aapt2 forms: rewrite the unpacked copy.
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
        s/<attr format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g;
        s/<dimen name="([^"]+)">(-?[0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/="\@id\//="\@+id\//g' {} +
    fi
  fi
  unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'; done
  if [ -d "$dir/res" ]; then resdirs+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")"); fi
done
# AARs that only the tests use (androidx.test) go on the test class path.
for aar in $(tr ':' '\n' < $T/aar-test.txt); do
  case " $runtime " in *" $aar "*) continue;; esac
  tmp=$T/aars/test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$tmp"
  unzip -qo "$tmp/classes.jar" -d $T/test-classes -x 'META-INF/*' 2>/dev/null || true
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${resdirs[@]}" -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ralmetec.ctatrackerpro
EOF

# The transit hosts that data/ names, served by stubs/server on this machine.
hosts=$(grep -rhoE 'https://[a-z0-9.-]+' src/main/java/com/ralmetec/ctatrackerpro/data | sed 's#https://##' | sort -u)
mkdir -p $T/stub
for h in $hosts; do echo "127.0.0.1 $h"; done > $T/stub/hosts
if [ ! -f $T/stub/truststore.p12 ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=transit-stub \
    -ext "SAN=${san%,}" -keystore $T/stub/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore $T/stub/server.p12 -storepass changeit -file $T/stub/server.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file $T/stub/server.cer -keystore $T/stub/truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
