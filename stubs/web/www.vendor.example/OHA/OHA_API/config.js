{
 "Model": "OHA_API",
 "PageName": "OHA_API",
 "Title": {"default": "OHA device"},
 "Subtitle": {"default": "Built-in page"},
 "Version": "1.0.0",
 "DateCode": "202612010800"
}
