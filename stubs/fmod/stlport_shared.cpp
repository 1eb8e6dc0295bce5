// Stand-in for libstlport_shared, the old Android C++ runtime that the app loads before
// mylibrary. The C++ runtime of this machine serves instead, so the library is empty.
