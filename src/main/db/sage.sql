-- Tag-to-gene mapping tables read by the SAGE plug-in's TagToGeneMapper, with a small sample data
-- set (invented values; the tags are those of the stand-in GEO libraries). Loaded into the database
-- `sage` by db/start-databases.sh. Boolean columns (CK$..._$BOOLEAN__id) hold 1 = yes, 2 = no;
-- CK$end_$CLONEEND__id 3 and 8 mark ESTs read from the 3' end of their clone.

-- UniGene: human ESTs, their SAGE tags and the clusters they belong to
CREATE TABLE HSUNIGENE__DATA (
  id INT NOT NULL PRIMARY KEY,
  CK$end_$CLONEEND__id INT NOT NULL
);

CREATE TABLE HSUNIGENE__TAGS (
  key_value INT NOT NULL,
  sequence CHAR(10) NOT NULL,
  position INT NOT NULL,
  CK$rc_$BOOLEAN__id INT NOT NULL,
  CK$antisense_$BOOLEAN__id INT NOT NULL,
  KEY (key_value),
  KEY (sequence)
);

CREATE TABLE HSUNIGENE__DATA__LINKAGES$HSUNIGENE_CLUSTER (
  FKSrc__value INT NOT NULL,
  FKDest__value INT NOT NULL,
  KEY (FKSrc__value),
  KEY (FKDest__value)
);

INSERT INTO HSUNIGENE__DATA (id, CK$end_$CLONEEND__id) VALUES
  (1, 3), (2, 3), (3, 8), (4, 5), (5, 3), (6, 3), (7, 3), (8, 3), (9, 3), (10, 8);

INSERT INTO HSUNIGENE__DATA__LINKAGES$HSUNIGENE_CLUSTER (FKSrc__value, FKDest__value) VALUES
  (1, 2001), (2, 2001), (3, 2001), (4, 2001),
  (5, 2002), (6, 2002), (7, 2002), (8, 2002),
  (9, 2003), (10, 2003);

-- EST 4 is a 5' read, EST 6 has its tag at the second position, EST 7's tag is on the reverse
-- complement and EST 8 is antisense: the mapper counts none of these four tags.
INSERT INTO HSUNIGENE__TAGS (key_value, sequence, position, CK$rc_$BOOLEAN__id, CK$antisense_$BOOLEAN__id) VALUES
  (1, 'CCCATCGTCC', 1, 2, 2),
  (2, 'CCCATCGTCC', 1, 2, 2),
  (3, 'GTGAAACCCC', 1, 2, 2),
  (4, 'CCCATCGTCC', 1, 2, 2),
  (5, 'CCCATCGTCC', 1, 2, 2),
  (6, 'TTGGGGTTTC', 2, 2, 2),
  (7, 'TTGGGGTTTC', 1, 1, 2),
  (8, 'GTGAAACCCC', 1, 2, 1),
  (9, 'TTCATACACC', 1, 2, 2),
  (10, 'TTCATACACC', 1, 2, 2);

-- RefSeq: tags of RefSeq entries (key_value = numeric RefSeq id) per species, 10 bp and 17 bp
CREATE TABLE HUMAN_REFSEQ__TAGS (
  key_value INT NOT NULL,
  sequence CHAR(10) NOT NULL,
  position INT NOT NULL,
  CK$antisense_$BOOLEAN__id INT NOT NULL,
  KEY (key_value),
  KEY (sequence)
);
CREATE TABLE HUMAN_REFSEQ__TAGS_LONG LIKE HUMAN_REFSEQ__TAGS;
ALTER TABLE HUMAN_REFSEQ__TAGS_LONG MODIFY sequence CHAR(17) NOT NULL;
CREATE TABLE MOUSE_REFSEQ__TAGS LIKE HUMAN_REFSEQ__TAGS;
CREATE TABLE MOUSE_REFSEQ__TAGS_LONG LIKE HUMAN_REFSEQ__TAGS_LONG;

INSERT INTO HUMAN_REFSEQ__TAGS (key_value, sequence, position, CK$antisense_$BOOLEAN__id) VALUES
  (5001, 'CCCATCGTCC', 1, 2),
  (5001, 'CCCATCGTCC', 3, 2),
  (5002, 'CCCATCGTCC', 2, 2),
  (5003, 'CCCATCGTCC', 1, 1),
  (5002, 'GTGAAACCCC', 1, 2),
  (5004, 'TTCATACACC', 1, 2);

INSERT INTO MOUSE_REFSEQ__TAGS (key_value, sequence, position, CK$antisense_$BOOLEAN__id) VALUES
  (6003, 'CCCATCGTCC', 4, 2);

INSERT INTO MOUSE_REFSEQ__TAGS_LONG (key_value, sequence, position, CK$antisense_$BOOLEAN__id) VALUES
  (6001, 'CATAATACTGTAGGAAG', 1, 2),
  (6002, 'GCTTTTCCTTGGAGCCC', 2, 2),
  (6002, 'CATAATACTGTAGGAAG', 5, 2);

-- Ensembl: tags of transcripts (numeric id; accession ENST/ENSMUST + 11 digits) per species
CREATE TABLE ENSEMBL_HUMAN_TRANS__TAGS (
  transcript_id INT NOT NULL,
  sequence CHAR(10) NOT NULL,
  position INT NOT NULL,
  KEY (transcript_id),
  KEY (sequence)
);
CREATE TABLE ENSEMBL_HUMAN_TRANS__TAGS_LONG LIKE ENSEMBL_HUMAN_TRANS__TAGS;
ALTER TABLE ENSEMBL_HUMAN_TRANS__TAGS_LONG MODIFY sequence CHAR(17) NOT NULL;
CREATE TABLE ENSEMBL_MOUSE_TRANS__TAGS LIKE ENSEMBL_HUMAN_TRANS__TAGS;
CREATE TABLE ENSEMBL_MOUSE_TRANS__TAGS_LONG LIKE ENSEMBL_HUMAN_TRANS__TAGS_LONG;

INSERT INTO ENSEMBL_HUMAN_TRANS__TAGS (transcript_id, sequence, position) VALUES
  (123, 'CCCATCGTCC', 1),
  (456, 'CCCATCGTCC', 2),
  (456, 'GTGAAACCCC', 1);

INSERT INTO ENSEMBL_MOUSE_TRANS__TAGS_LONG (transcript_id, sequence, position) VALUES
  (789, 'CATAATACTGTAGGAAG', 1);

-- SAGE Genie: the best tag of each human UniGene cluster
CREATE TABLE SAGEGENIE__DATA__$BEST_TAG (
  tag CHAR(10) NOT NULL,
  AK_SAGEGENIE__DATA__$HSUNIGENE__UNIGENE_CLUSTER INT NOT NULL,
  KEY (tag)
);

INSERT INTO SAGEGENIE__DATA__$BEST_TAG (tag, AK_SAGEGENIE__DATA__$HSUNIGENE__UNIGENE_CLUSTER) VALUES
  ('CCCATCGTCC', 2001),
  ('GTGAAACCCC', 2001),
  ('TTCATACACC', 2003);
