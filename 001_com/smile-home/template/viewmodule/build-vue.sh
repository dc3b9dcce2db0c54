#!/bin/sh
# Builds view module %MODULE_NAME% into <project>/%PUBLIC_MODULE_NAME%.
# usage: sh build-vue.sh playdev|playprod|<env>   (run in the module directory; the first run installs the npm packages)
MODE=${1:-playdev}
case "$MODE" in
  playprod) EXTRA= ;;
  *) EXTRA=--sourcemap ;;
esac
[ -d node_modules ] || npm install --no-audit --no-fund || exit 1
exec npx vite build --mode "$MODE" $EXTRA --emptyOutDir --outDir "../../../%PUBLIC_MODULE_NAME%"
