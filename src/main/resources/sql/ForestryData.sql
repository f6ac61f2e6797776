-- Test datum of the Forestry ESTs datasource, read by gui.Node for Data > Test All Data Sources
-- (started with --test-all-links=yes): the line after the marker is searched for in all fields.
[TEST_DATUM]
WS0101_A01
