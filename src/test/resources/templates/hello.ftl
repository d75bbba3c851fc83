<html><body>Hello ${"FreeMarker"}</body></html>
