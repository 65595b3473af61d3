-- game script, as updated from the server
print("SangoWar, updated")
