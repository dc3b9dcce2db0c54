import {defineConfig} from 'vite'
import vue from '@vitejs/plugin-vue'
import {fileURLToPath} from 'url'

// the build's output is served by the play app under /%PUBLIC_MODULE_NAME%/
export default defineConfig({
  base: '/%PUBLIC_MODULE_NAME%/',
  plugins: [vue()],
  resolve: {
    alias: {
      '@': fileURLToPath(new URL('./src', import.meta.url)),
      'src-gen': fileURLToPath(new URL('./src-gen', import.meta.url))
    }
  }
})
