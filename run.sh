#!/bin/bash
# Starts the host stand-in with the mail quota plug-in on the current DISPLAY (build first: mvn install).
# usage: ./run.sh [--dburl URL] [--showquota true] [--policy FILE] [--styles FILE] [java -D options]
set -euo pipefail
cd "$(dirname "$0")"
PLUGINS=$PWD/com.ibm.notes.mail.quota/target/plugins
RUN=$PWD/target-run
jvm=() args=()
while [[ $# -gt 0 ]]; do
  case "$1" in
    --dburl) jvm+=("-Dcom.ibm.rcp.csiviews.viewpart.dburl=$2"); shift 2 ;;
    --showquota) jvm+=("-Dcom.ibm.rcp.showquota=$2"); shift 2 ;;
    --policy) args+=(-pluginCustomization "$(realpath "$2")"); shift 2 ;;
    --styles) jvm+=("-Dhost.styles=$(realpath "$2")"); shift 2 ;;
    *) jvm+=("$1"); shift ;;
  esac
done
rm -rf "$RUN"; mkdir -p "$RUN/configuration"
cp com.ibm.notes.mail.quota/target/com.ibm.notes.mail.quota-*.jar "$PLUGINS/"
# start levels: the ones Eclipse products use; everything else at level 4 (lazy bundles start on first use)
declare -A START=( [org.apache.felix.scr]='@2:start' [org.eclipse.equinox.common]='@2:start'
                   [org.eclipse.equinox.event]='@2:start' [org.eclipse.core.runtime]='@start' )
bundles=()
for j in "$PLUGINS"/*.jar; do
  bsn=$(unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p' | head -1)
  [[ -z "$bsn" || "$bsn" == org.eclipse.osgi || "$bsn" == org.eclipse.equinox.launcher ]] && continue
  bundles+=("reference:file:$j${START[$bsn]:-}")
done
{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=host.standin.application"
  echo "osgi.instance.area=$RUN/workspace"
  echo "osgi.user.area=$RUN/user"
} > "$RUN/configuration/config.ini"
# through org.eclipse.equinox.launcher (java -jar org.eclipse.osgi.jar never lets the JVM exit)
exec java -Dosgi.framework="file:$(ls "$PLUGINS"/org.eclipse.osgi-*.jar)" "${jvm[@]}" \
  -jar "$PLUGINS"/org.eclipse.equinox.launcher-*.jar -install "$RUN" \
  -configuration "$RUN/configuration" -clean -consoleLog -nosplash "${args[@]}"
