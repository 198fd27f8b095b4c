package com.example.unitv.models

/** A live channel of the IPTV server; its id names the stream in `/live/USER/PASS/ID.m3u8`. */
data class LiveStream(val streamId: Int)
