package com.tordenia.seagull.wxapi

/** WeChat Pay's answers arrive here; WXEntryActivity hands them on. */
class WXPayEntryActivity : WXEntryActivity()
