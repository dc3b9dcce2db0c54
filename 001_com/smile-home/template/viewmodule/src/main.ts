import {createApp} from 'vue'
import App from './App.vue'
import router from 'src-gen/smile-router'
import store from 'src-gen/store'

createApp(App).use(store).use(router).mount('#app')
