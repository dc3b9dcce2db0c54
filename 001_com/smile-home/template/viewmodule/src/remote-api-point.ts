// one axios instance per remote-api-point of the .kview file, e.g.
//   export const Api = axios.create({baseURL: 'https://example.org'})
// actions without a remote-api-point call the play app that serves this module (axios)
import axios from 'axios'

export const Default = axios
