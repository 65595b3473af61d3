-- game script, as bundled
print("SangoWar")
