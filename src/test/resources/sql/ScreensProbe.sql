-- test datum of the data search
[TEST_DATUM]
S1
