#!/bin/sh
# Builds view module %MODULE_NAME% into <project>/%PUBLIC_MODULE_NAME%.
# usage: sh build-vue.sh playdev|playprod|<env>   (run in the module directory; 'npm install' first)
MODE=${1:-playdev}
case "$MODE" in
  playprod) NODE_ENV=production ;;
  *) NODE_ENV=development ;;
esac
export NODE_ENV
exec npx vue-cli-service build --mode "$MODE" --dest "../../../%PUBLIC_MODULE_NAME%"
