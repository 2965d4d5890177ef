package com.belrotix.XbmcServerFree;

/** Implemented by WebServer and WebWorker; no member of it is used. */
interface HttpConstants {
}
