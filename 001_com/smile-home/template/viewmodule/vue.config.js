const path = require('path')

module.exports = {
  publicPath: '/%PUBLIC_MODULE_NAME%/',
  configureWebpack: {
    resolve: {
      alias: { 'src-gen': path.resolve(__dirname, 'src-gen') }
    }
  }
}
