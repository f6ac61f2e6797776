-- Test datum of the GEO libraries datasource, read by gui.Node for Data > Test All Data Sources
-- (started with --test-all-links=yes): the line after the marker is searched for in all fields.
[TEST_DATUM]
GSM90001
