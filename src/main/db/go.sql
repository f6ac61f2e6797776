-- Gene Ontology database read by the GO browser (GOStore, GOLinkerImpl): a small sample of the
-- ontology and the annotations of a few records. Loaded into the database `go` by
-- db/start-databases.sh.

-- Terms: accession 'GO:nnnnnnn', name, ontology (term_type) and depth (shortest is_a/part_of
-- path to the root of its ontology; NULL when unknown).
CREATE TABLE GO__DATA (
  accession VARCHAR(10) NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  term_type VARCHAR(40) NOT NULL,
  depth INT NULL
);

-- Edges of the ontology: child is_a / part_of parent.
CREATE TABLE GO__DATA__RELATIONS (
  parent VARCHAR(10) NOT NULL,
  child VARCHAR(10) NOT NULL,
  relation_type VARCHAR(10) NOT NULL,
  PRIMARY KEY (child, parent, relation_type),
  KEY (parent)
);

-- Record to term links, in the forms GOLinkerImpl queries. GO numbers are stored as integers
-- where its SQL formats them (CONCAT('GO:',LPAD(x,7,'0'))) and as 'GO:nnnnnnn' text where it
-- returns them as stored.
CREATE TABLE SWISSPROT__DATA__LINKAGES$GO (
  FKSrc__value VARCHAR(20) NOT NULL,
  FKDest__value VARCHAR(10) NOT NULL,
  KEY (FKSrc__value)
);

-- GOA annotations of Swiss-Prot/TrEMBL entries, by entry name.
CREATE TABLE GOA_SPTR__DATA (
  db_symbol VARCHAR(20) NOT NULL,
  GO_id VARCHAR(10) NOT NULL,
  KEY (db_symbol)
);

CREATE TABLE LOCUSLINK__DATA__LINKAGES$GO (
  FKSrc__value INT NOT NULL,
  FKDest__value INT NOT NULL,
  KEY (FKSrc__value)
);

CREATE TABLE WORMBASE__DATA__LINKAGES$GO (
  FKSrc__value VARCHAR(20) NOT NULL,
  FKDest__value INT NOT NULL,
  KEY (FKSrc__value)
);

-- GO term number to InterPro entry number.
CREATE TABLE GO__DATA__LINKAGES$INTERPRO (
  FKSrc__value INT NOT NULL,
  FKDest__value INT NOT NULL
);

CREATE TABLE REFSEQ__DATA__LINKAGES$LOCUSLINK (
  FKSrc__value INT NOT NULL,
  FKDest__value INT NOT NULL,
  KEY (FKSrc__value)
);

CREATE TABLE MGC__DATA__LINKAGES$LOCUSLINK (
  FKSrc__value VARCHAR(20) NOT NULL,
  FKDest__value INT NOT NULL,
  KEY (FKSrc__value)
);

CREATE TABLE HSUNIGENE_CLUSTER__DATA__LINKAGES$LOCUSLINK (
  FKSrc__value INT NOT NULL,
  FKDest__value INT NOT NULL,
  KEY (FKSrc__value)
);

CREATE TABLE ENSEMBL__DATA__LINKAGES$GO (
  ensembl_id VARCHAR(20) NOT NULL,
  go_id VARCHAR(10) NOT NULL,
  KEY (ensembl_id)
);

INSERT INTO GO__DATA (accession, name, term_type, depth) VALUES
  ('GO:0008150', 'biological_process', 'biological_process', 0),
  ('GO:0008152', 'metabolic process', 'biological_process', 1),
  ('GO:0009987', 'cellular process', 'biological_process', 1),
  ('GO:0006950', 'response to stress', 'biological_process', 1),
  ('GO:0044237', 'cellular metabolic process', 'biological_process', 2),
  ('GO:0019538', 'protein metabolic process', 'biological_process', 2),
  ('GO:0006979', 'response to oxidative stress', 'biological_process', 2),
  ('GO:0006412', 'translation', 'biological_process', 3),
  ('GO:0006457', 'protein folding', 'biological_process', 3),
  ('GO:0015979', 'photosynthesis', 'biological_process', 3),
  ('GO:0006096', 'glycolysis', 'biological_process', 3),
  ('GO:0019253', 'reductive pentose-phosphate cycle', 'biological_process', 4),
  ('GO:0009765', 'photosynthesis, light harvesting', 'biological_process', 4),
  ('GO:0003674', 'molecular_function', 'molecular_function', 0),
  ('GO:0005488', 'binding', 'molecular_function', 1),
  ('GO:0003824', 'catalytic activity', 'molecular_function', 1),
  ('GO:0005198', 'structural molecule activity', 'molecular_function', 1),
  ('GO:0009055', 'electron carrier activity', 'molecular_function', 1),
  ('GO:0005515', 'protein binding', 'molecular_function', 2),
  ('GO:0003676', 'nucleic acid binding', 'molecular_function', 2),
  ('GO:0005524', 'ATP binding', 'molecular_function', 2),
  ('GO:0016168', 'chlorophyll binding', 'molecular_function', 2),
  ('GO:0003723', 'RNA binding', 'molecular_function', 3),
  ('GO:0003735', 'structural constituent of ribosome', 'molecular_function', 2),
  ('GO:0016984', 'ribulose-bisphosphate carboxylase activity', 'molecular_function', 2),
  ('GO:0004096', 'catalase activity', 'molecular_function', 2),
  ('GO:0004807', 'triose-phosphate isomerase activity', 'molecular_function', 2),
  ('GO:0005575', 'cellular_component', 'cellular_component', 0),
  ('GO:0005623', 'cell', 'cellular_component', 1),
  ('GO:0043226', 'organelle', 'cellular_component', 1),
  ('GO:0005622', 'intracellular', 'cellular_component', 2),
  ('GO:0043229', 'intracellular organelle', 'cellular_component', 2),
  ('GO:0005737', 'cytoplasm', 'cellular_component', 3),
  ('GO:0005634', 'nucleus', 'cellular_component', 3),
  ('GO:0005739', 'mitochondrion', 'cellular_component', 3),
  ('GO:0009507', 'chloroplast', 'cellular_component', 3),
  ('GO:0005777', 'peroxisome', 'cellular_component', 3),
  ('GO:0005840', 'ribosome', 'cellular_component', 3),
  ('GO:0005829', 'cytosol', 'cellular_component', 4),
  ('GO:0022626', 'cytosolic ribosome', 'cellular_component', 4);

INSERT INTO GO__DATA__RELATIONS (child, parent, relation_type) VALUES
  ('GO:0008152', 'GO:0008150', 'is_a'),
  ('GO:0009987', 'GO:0008150', 'is_a'),
  ('GO:0006950', 'GO:0008150', 'is_a'),
  ('GO:0044237', 'GO:0008152', 'is_a'),
  ('GO:0044237', 'GO:0009987', 'is_a'),
  ('GO:0019538', 'GO:0008152', 'is_a'),
  ('GO:0006979', 'GO:0006950', 'is_a'),
  ('GO:0006412', 'GO:0019538', 'is_a'),
  ('GO:0006412', 'GO:0044237', 'is_a'),
  ('GO:0006457', 'GO:0019538', 'is_a'),
  ('GO:0015979', 'GO:0044237', 'is_a'),
  ('GO:0006096', 'GO:0044237', 'is_a'),
  ('GO:0019253', 'GO:0015979', 'part_of'),
  ('GO:0009765', 'GO:0015979', 'part_of'),
  ('GO:0005488', 'GO:0003674', 'is_a'),
  ('GO:0003824', 'GO:0003674', 'is_a'),
  ('GO:0005198', 'GO:0003674', 'is_a'),
  ('GO:0009055', 'GO:0003674', 'is_a'),
  ('GO:0005515', 'GO:0005488', 'is_a'),
  ('GO:0003676', 'GO:0005488', 'is_a'),
  ('GO:0005524', 'GO:0005488', 'is_a'),
  ('GO:0016168', 'GO:0005488', 'is_a'),
  ('GO:0003723', 'GO:0003676', 'is_a'),
  ('GO:0003735', 'GO:0005198', 'is_a'),
  ('GO:0016984', 'GO:0003824', 'is_a'),
  ('GO:0004096', 'GO:0003824', 'is_a'),
  ('GO:0004807', 'GO:0003824', 'is_a'),
  ('GO:0005623', 'GO:0005575', 'is_a'),
  ('GO:0043226', 'GO:0005575', 'is_a'),
  ('GO:0005622', 'GO:0005623', 'part_of'),
  ('GO:0043229', 'GO:0043226', 'is_a'),
  ('GO:0043229', 'GO:0005622', 'part_of'),
  ('GO:0005737', 'GO:0005622', 'part_of'),
  ('GO:0005634', 'GO:0043229', 'is_a'),
  ('GO:0005739', 'GO:0043229', 'is_a'),
  ('GO:0005739', 'GO:0005737', 'part_of'),
  ('GO:0009507', 'GO:0043229', 'is_a'),
  ('GO:0009507', 'GO:0005737', 'part_of'),
  ('GO:0005777', 'GO:0043229', 'is_a'),
  ('GO:0005777', 'GO:0005737', 'part_of'),
  ('GO:0005840', 'GO:0043229', 'is_a'),
  ('GO:0005829', 'GO:0005737', 'part_of'),
  ('GO:0022626', 'GO:0005840', 'is_a'),
  ('GO:0022626', 'GO:0005829', 'part_of');

-- Swiss-Prot entries of the forestry sample (their hit deflines read "sp|ACCESSION|ENTRY_NAME"):
-- the direct links by accession, the GOA annotations by entry name. P52410/FABB_ARATH has none.
INSERT INTO SWISSPROT__DATA__LINKAGES$GO (FKSrc__value, FKDest__value) VALUES
  ('P10795', 'GO:0016984'), ('P10795', 'GO:0019253'), ('P10795', 'GO:0009507'),
  ('P04778', 'GO:0016168'), ('P04778', 'GO:0009765'), ('P04778', 'GO:0009507'),
  ('P25851', 'GO:0009055'), ('P25851', 'GO:0015979'), ('P25851', 'GO:0009507'),
  ('Q42547', 'GO:0004096'), ('Q42547', 'GO:0006979'), ('Q42547', 'GO:0005777'),
  ('P29197', 'GO:0005524'), ('P29197', 'GO:0006457'), ('P29197', 'GO:0005739'),
  ('P42643', 'GO:0005515'), ('P42643', 'GO:0005634'), ('P42643', 'GO:0005737'),
  ('P48491', 'GO:0004807'), ('P48491', 'GO:0006096'), ('P48491', 'GO:0005829');

INSERT INTO GOA_SPTR__DATA (db_symbol, GO_id) VALUES
  ('RBS1_ARATH', 'GO:0016984'), ('RBS1_ARATH', 'GO:0019253'), ('RBS1_ARATH', 'GO:0009507'),
  ('CB21_ARATH', 'GO:0016168'), ('CB21_ARATH', 'GO:0009765'), ('CB21_ARATH', 'GO:0009507'),
  ('FDX1_ARATH', 'GO:0009055'), ('FDX1_ARATH', 'GO:0015979'), ('FDX1_ARATH', 'GO:0009507'),
  ('CATA3_ARATH', 'GO:0004096'), ('CATA3_ARATH', 'GO:0006979'), ('CATA3_ARATH', 'GO:0005777'),
  ('CH60A_ARATH', 'GO:0005524'), ('CH60A_ARATH', 'GO:0006457'), ('CH60A_ARATH', 'GO:0005739'),
  ('14331_ARATH', 'GO:0005515'), ('14331_ARATH', 'GO:0005634'), ('14331_ARATH', 'GO:0005737'),
  ('TPIS_PINPS', 'GO:0004807'), ('TPIS_PINPS', 'GO:0006096'), ('TPIS_PINPS', 'GO:0005829');

-- LocusLink 6175 (a ribosomal protein) and 7157, and the records that lead to them (RefSeq and
-- UniGene records are keyed by their numeric ids).
INSERT INTO LOCUSLINK__DATA__LINKAGES$GO (FKSrc__value, FKDest__value) VALUES
  (6175, 3735), (6175, 6412), (6175, 22626), (6175, 3723),
  (7157, 5515), (7157, 5634), (7157, 3676);

INSERT INTO REFSEQ__DATA__LINKAGES$LOCUSLINK (FKSrc__value, FKDest__value) VALUES
  (4506667, 6175), (8400737, 7157);

INSERT INTO MGC__DATA__LINKAGES$LOCUSLINK (FKSrc__value, FKDest__value) VALUES
  ('MGC:2133', 6175);

INSERT INTO HSUNIGENE_CLUSTER__DATA__LINKAGES$LOCUSLINK (FKSrc__value, FKDest__value) VALUES
  (546285, 6175), (437460, 7157);

INSERT INTO WORMBASE__DATA__LINKAGES$GO (FKSrc__value, FKDest__value) VALUES
  ('WBGene00004413', 3735), ('WBGene00004413', 6412);

INSERT INTO GO__DATA__LINKAGES$INTERPRO (FKSrc__value, FKDest__value) VALUES
  (3735, 1790), (6412, 1790), (5840, 1790);

INSERT INTO ENSEMBL__DATA__LINKAGES$GO (ensembl_id, go_id) VALUES
  ('ENSG00000089157', 'GO:0003735'), ('ENSG00000089157', 'GO:0006412'),
  ('ENSG00000089157', 'GO:0022626');
