{
 "Model": "oThermo",
 "PageName": "oThermo",
 "Title": {"default": "oThermo", "en": "oThermo", "zh-TW": "oThermo 溫熱"},
 "Subtitle": {"default": "Thermotherapy", "US": "Thermotherapy (US)", "zh-TW": "溫熱理療"},
 "Version": "1.0.0",
 "DateCode": "202601150800"
}
