-- Forestry EST database read by the Forestry plug-in (ForestryPlugin, QueryFrame):
-- clones, their EST reads and the BLAST hits of each read. fk_blast_database__id 7 is the
-- Swiss-Prot BLAST run; its hit descriptions are deflines "sp|ACCESSION|ENTRY_NAME text".
-- Loaded into the database `forestry` by db/start-databases.sh.

CREATE TABLE clone (
  clone_ID INT NOT NULL PRIMARY KEY,
  clone_384_well_name VARCHAR(40) NOT NULL
);

CREATE TABLE EST_read (
  EST_read_ID INT NOT NULL PRIMARY KEY,
  FK_clone__ID INT NOT NULL,
  KEY (FK_clone__ID)
);

CREATE TABLE EST_read_blast (
  EST_read_blast_ID INT NOT NULL PRIMARY KEY,
  FK_EST_read__ID INT NOT NULL,
  fk_blast_database__id INT NOT NULL,
  description TEXT NOT NULL,
  evalue DOUBLE NOT NULL,
  score DOUBLE NOT NULL,
  KEY (FK_EST_read__ID)
);

INSERT INTO clone (clone_ID, clone_384_well_name) VALUES
  (1, 'WS0101_A01'), (2, 'WS0101_A02'), (3, 'WS0101_B05'), (4, 'WS0101_C11'),
  (5, 'WS0102_D03'), (6, 'WS0102_E07'), (7, 'WS0102_F12'), (8, 'WS0103_G04'),
  (9, 'WS0103_H09'), (10, 'WS0104_A06'), (11, 'WS0104_B10'), (12, 'WS0104_C02');

INSERT INTO EST_read (EST_read_ID, FK_clone__ID) VALUES
  (101, 1), (102, 2), (103, 3), (104, 4), (105, 5), (106, 6),
  (107, 7), (108, 8), (109, 9), (110, 10), (111, 11), (112, 12);

INSERT INTO EST_read_blast (EST_read_blast_ID, FK_EST_read__ID, fk_blast_database__id, description, evalue, score) VALUES
  (1001, 101, 7, 'sp|P10795|RBS1_ARATH Ribulose bisphosphate carboxylase small chain 1A, chloroplastic', 2e-45, 182),
  (1002, 102, 7, 'sp|P10795|RBS1_ARATH Ribulose bisphosphate carboxylase small chain 1A, chloroplastic', 3e-12, 71.2),
  (1003, 103, 7, 'sp|P04778|CB21_ARATH Chlorophyll a-b binding protein 1, chloroplastic', 1e-80, 298),
  (1004, 104, 7, 'sp|P25851|FDX1_ARATH Ferredoxin-1, chloroplastic', 5e-05, 44.3),
  (1005, 105, 7, 'sp|Q42547|CATA3_ARATH Catalase-3', 7e-30, 131),
  (1006, 106, 7, 'sp|P29197|CH60A_ARATH Chaperonin CPN60, mitochondrial', 0.002, 38.9),
  (1007, 107, 7, 'sp|P42643|14331_ARATH 14-3-3-like protein GF14 chi', 4e-60, 230),
  (1008, 108, 7, 'sp|P04778|CB21_ARATH Chlorophyll a-b binding protein 1, chloroplastic', 6e-22, 103),
  (1009, 109, 7, 'sp|P48491|TPIS_PINPS Triosephosphate isomerase, cytosolic', 1e-70, 265),
  (1010, 110, 7, 'sp|P52410|FABB_ARATH 3-oxoacyl-[acyl-carrier-protein] synthase I, chloroplastic', 0.5, 30.1),
  (1011, 111, 3, 'gi|15236903|ref|NP_192732.1| unknown protein', 1e-10, 64),
  (1012, 112, 7, 'no significant similarity found', 10, 20),
  (1013, 111, 7, 'sp|Q42547|CATA3_ARATH Catalase-3', 8e-3, 36.6);
