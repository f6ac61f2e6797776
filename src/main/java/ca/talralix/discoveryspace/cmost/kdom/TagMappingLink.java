/*
 * Models a mapping link between a tag of the LongTag type and a mapped record such as a
 * transcript, gene, genome contig, non-coding or mitochondrial entry, carrying four properties:
 * relative position, antisense flag, modification name and modification base position. A fixed
 * table of glue-link definitions lists every pairing this class serves and is handed out through
 * getGlueLinkDefinitions. toString, compareTo and the Swing summary labels all read the same four
 * properties. rankModification and getModificationIcon turn a modification name into a sort rank
 * or an icon, and the icons are loaded once by the static block. The getInitiator and getTarget
 * overrides put the tag on the initiator side, so code such as the gene branch of toString can
 * read the mapped record from getTarget.
 */
package ca.talralix.discoveryspace.cmost.kdom;

import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalConstants;
import ca.talralix.kdom.BiologicalContainer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalPropertyValue;
import ca.talralix.kdom.GlobalProperties;
import ca.talralix.kdom.Glue;
import ca.talralix.kdom.GlueLinkDefinition;
import ca.talralix.kdom.HierarchyLink;

import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class TagMappingLink extends HierarchyLink implements Glue
{

	/**
	 * The four accepted modification names. rankModification and getModificationIcon compare
	 * against these exact strings, so renaming one changes which stored values are recognised, and
	 * unmatched values raise IllegalArgumentException.
	 */
	public static final String MODIFICATION_NONE="Canonical";
	public static final String MODIFICATION_SNP="Single Base Permutation";
	public static final String MODIFICATION_INSERTION="Insertion";
	public static final String MODIFICATION_DELETION="Deletion";
		
	/**
	 * Property keys read by toString, compareTo and _markupLinkComponent, which cast the values to
	 * Number or Boolean and call intValue or booleanValue on them; a missing value there would
	 * raise NullPointerException on unboxing.
	 */
	public static final BiologicalField FIELD_POSITION=BiologicalField.createField(true,"Relative Position",Number.class,"The relative position of the tag to the 3' end.",true);
	public static final BiologicalField FIELD_ANTISENSE=BiologicalField.createField(true,"Antisense",Boolean.class,"Is the tag in the antisense orientation?",true);
	public static final BiologicalField FIELD_MODIFICATION=BiologicalField.createField(true,"Modification",String.class,"Modifications made to tag to obtain the match.",true);
	public static final BiologicalField FIELD_MODIFICATION_BASE_POS=BiologicalField.createField(true,"Modification Base Position",Number.class,"The base position where the modification was made.",true);
	
	/**
	 * Each definition names a mapped data type, then the tag type, then a label. Most sources come
	 * in All, Sense and Antisense variants for human and mouse, and each needs a matching entry in
	 * LINK_DEF.
	 */
	public static final GlueLinkDefinition LINK_HUMAN_REFSEQ=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.HUMAN_REFSEQ","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - All");
	public static final GlueLinkDefinition LINK_MOUSE_REFSEQ=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.MOUSE_REFSEQ","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - All");
	public static final GlueLinkDefinition LINK_HUMAN_REFSEQ_SENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.HUMAN_REFSEQ","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Sense");
	public static final GlueLinkDefinition LINK_MOUSE_REFSEQ_SENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.MOUSE_REFSEQ","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Sense");
	public static final GlueLinkDefinition LINK_HUMAN_REFSEQ_ANTISENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.HUMAN_REFSEQ","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Antisense");
	public static final GlueLinkDefinition LINK_MOUSE_REFSEQ_ANTISENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.MOUSE_REFSEQ","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Antisense");
	
	public static final GlueLinkDefinition LINK_HUMANMGC=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.HUMANMGC","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - All");
	public static final GlueLinkDefinition LINK_MOUSEMGC=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.MOUSEMGC","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - All");
	public static final GlueLinkDefinition LINK_HUMANMGC_SENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.HUMANMGC","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Sense");
	public static final GlueLinkDefinition LINK_MOUSEMGC_SENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.MOUSEMGC","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Sense");
	public static final GlueLinkDefinition LINK_HUMANMGC_ANTISENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.HUMANMGC","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Antisense");
	public static final GlueLinkDefinition LINK_MOUSEMGC_ANTISENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.MOUSEMGC","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Antisense");

	public static final GlueLinkDefinition LINK_ENSEMBL_HUMAN_TRANSCRIPT=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_HUMAN_TRANSCRIPT","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - All");
	public static final GlueLinkDefinition LINK_ENSEMBL_MOUSE_TRANSCRIPT=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_MOUSE_TRANSCRIPT","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - All");
	public static final GlueLinkDefinition LINK_ENSEMBL_HUMAN_TRANSCRIPT_SENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_HUMAN_TRANSCRIPT","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Sense");
	public static final GlueLinkDefinition LINK_ENSEMBL_MOUSE_TRANSCRIPT_SENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_MOUSE_TRANSCRIPT","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Sense");
	public static final GlueLinkDefinition LINK_ENSEMBL_HUMAN_TRANSCRIPT_ANTISENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_HUMAN_TRANSCRIPT","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Antisense");
	public static final GlueLinkDefinition LINK_ENSEMBL_MOUSE_TRANSCRIPT_ANTISENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_MOUSE_TRANSCRIPT","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Antisense");

	public static final GlueLinkDefinition LINK_ENSEMBL_HUMAN_EST_TRANSCRIPT=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_HUMAN_EST_TRANSCRIPT","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - All");
	public static final GlueLinkDefinition LINK_ENSEMBL_MOUSE_EST_TRANSCRIPT=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_MOUSE_EST_TRANSCRIPT","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - All");
	public static final GlueLinkDefinition LINK_ENSEMBL_HUMAN_EST_TRANSCRIPT_SENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_HUMAN_EST_TRANSCRIPT","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Sense");
	public static final GlueLinkDefinition LINK_ENSEMBL_MOUSE_EST_TRANSCRIPT_SENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_MOUSE_EST_TRANSCRIPT","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Sense");
	public static final GlueLinkDefinition LINK_ENSEMBL_HUMAN_EST_TRANSCRIPT_ANTISENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_HUMAN_EST_TRANSCRIPT","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Antisense");
	public static final GlueLinkDefinition LINK_ENSEMBL_MOUSE_EST_TRANSCRIPT_ANTISENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_MOUSE_EST_TRANSCRIPT","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Antisense");

	public static final GlueLinkDefinition LINK_ENSEMBL_HUMAN_TU=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_HUMAN_GENE","ca.talralix.discoveryspace.sage.kdom.LongTag","Transcription Units - CMOST Methodology - All");
	public static final GlueLinkDefinition LINK_ENSEMBL_MOUSE_TU=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_MOUSE_GENE","ca.talralix.discoveryspace.sage.kdom.LongTag","Transcription Units - CMOST Methodology - All");
	public static final GlueLinkDefinition LINK_ENSEMBL_HUMAN_TU_SENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_HUMAN_GENE","ca.talralix.discoveryspace.sage.kdom.LongTag","Transcription Units - CMOST Methodology - Sense");
	public static final GlueLinkDefinition LINK_ENSEMBL_MOUSE_TU_SENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_MOUSE_GENE","ca.talralix.discoveryspace.sage.kdom.LongTag","Transcription Units - CMOST Methodology - Sense");
	public static final GlueLinkDefinition LINK_ENSEMBL_HUMAN_TU_ANTISENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_HUMAN_GENE","ca.talralix.discoveryspace.sage.kdom.LongTag","Transcription Units - CMOST Methodology - Antisense");
	public static final GlueLinkDefinition LINK_ENSEMBL_MOUSE_TU_ANTISENSE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ENSEMBL_MOUSE_GENE","ca.talralix.discoveryspace.sage.kdom.LongTag","Transcription Units - CMOST Methodology - Antisense");
	
	/**
	 * The golden path, non-coding and mitochondria pairs share the same two type names and differ
	 * only in their label.
	 */
	public static final GlueLinkDefinition LINK_HUMAN_GOLDEN_PATH=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.cmost.GOLDENPATH","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Human Genome Assembly Contigs - All");
	public static final GlueLinkDefinition LINK_MOUSE_GOLDEN_PATH=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.cmost.GOLDENPATH","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Mouse Genome Assembly Contigs - All");

	public static final GlueLinkDefinition LINK_HUMAN_NON_CODING=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.cmost.NONCODING","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Homo sapiens - All");

	public static final GlueLinkDefinition LINK_MOUSE_NON_CODING=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.cmost.NONCODING","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Mus musculus - All");

	public static final GlueLinkDefinition LINK_HUMAN_MITO=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.cmost.MITOCHONDRIA","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Homo sapiens - All");
	public static final GlueLinkDefinition LINK_MOUSE_MITO=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.cmost.MITOCHONDRIA","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Mus musculus - All");

	/**
	 * toString singles out these two definitions through equivalentTo and prefixes the gene symbol
	 * taken from getTarget.
	 */
	public static final GlueLinkDefinition LINK_HUMAN_GENE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.cmost.CMOST_GENE","ca.talralix.discoveryspace.sage.kdom.LongTag","CMOST Methodology - Best Human Mappings");
	public static final GlueLinkDefinition LINK_MOUSE_GENE=(GlueLinkDefinition)GlueLinkDefinition.createDefinition("ca.talralix.discoveryspace.cmost.CMOST_GENE","ca.talralix.discoveryspace.sage.kdom.LongTag", "CMOST Methodology - Best Mouse Mappings");	

	/**
	 * The 38 definitions this class handles: six each for RefSeq, Ensembl transcript, Ensembl EST,
	 * MGC and transcription units, then two each for golden path, non-coding, mitochondria and
	 * gene.
	 */
	protected static final GlueLinkDefinition LINK_DEF[]=new GlueLinkDefinition[]
	{
		LINK_HUMAN_REFSEQ,LINK_MOUSE_REFSEQ, 
		LINK_HUMAN_REFSEQ_SENSE, LINK_MOUSE_REFSEQ_SENSE,
		LINK_HUMAN_REFSEQ_ANTISENSE, LINK_MOUSE_REFSEQ_ANTISENSE,
		LINK_ENSEMBL_HUMAN_TRANSCRIPT,LINK_ENSEMBL_MOUSE_TRANSCRIPT, 
		LINK_ENSEMBL_HUMAN_TRANSCRIPT_SENSE, LINK_ENSEMBL_MOUSE_TRANSCRIPT_SENSE,
		LINK_ENSEMBL_HUMAN_TRANSCRIPT_ANTISENSE, LINK_ENSEMBL_MOUSE_TRANSCRIPT_ANTISENSE,

		LINK_ENSEMBL_HUMAN_EST_TRANSCRIPT,LINK_ENSEMBL_MOUSE_EST_TRANSCRIPT, 
		LINK_ENSEMBL_HUMAN_EST_TRANSCRIPT_SENSE, LINK_ENSEMBL_MOUSE_EST_TRANSCRIPT_SENSE,
		LINK_ENSEMBL_HUMAN_EST_TRANSCRIPT_ANTISENSE, LINK_ENSEMBL_MOUSE_EST_TRANSCRIPT_ANTISENSE,

		LINK_HUMANMGC,LINK_MOUSEMGC, 
		LINK_HUMANMGC_SENSE, LINK_MOUSEMGC_SENSE,
		LINK_HUMANMGC_ANTISENSE, LINK_MOUSEMGC_ANTISENSE,

		LINK_ENSEMBL_HUMAN_TU,LINK_ENSEMBL_MOUSE_TU, 
		LINK_ENSEMBL_HUMAN_TU_SENSE, LINK_ENSEMBL_MOUSE_TU_SENSE,
		LINK_ENSEMBL_HUMAN_TU_ANTISENSE, LINK_ENSEMBL_MOUSE_TU_ANTISENSE,

		LINK_HUMAN_GOLDEN_PATH, LINK_MOUSE_GOLDEN_PATH,

		LINK_HUMAN_NON_CODING,LINK_MOUSE_NON_CODING,

		LINK_HUMAN_MITO,LINK_MOUSE_MITO,	

		LINK_HUMAN_GENE,LINK_MOUSE_GENE,
	};
	
	/**
	 * One label shared by every instance and reused by getDataSummaryRenderingComponent. It is
	 * assigned in the static block, which runs after the static fields above it.
	 */
	private static final JLabel renderLabel; 

	/**
	 * Returns the shared static array itself, not a copy, so any write into the result changes it
	 * for every instance.
	 */
	public GlueLinkDefinition[] getGlueLinkDefinitions()
	{
		return LINK_DEF;			
	}
	
	/**
	 * Registers the four 16x16 modification icons under this class as key, so getModificationIcon
	 * can find them by name later.
	 */
	static
	{
		BiologicalData.putResource(TagMappingLink.class,"ICON_MOD_NONE",BiologicalConstants.safeLoadImage("canonical.gif",16,16));
		BiologicalData.putResource(TagMappingLink.class,"ICON_MOD_SNP",BiologicalConstants.safeLoadImage("permutation.gif",16,16));
		BiologicalData.putResource(TagMappingLink.class,"ICON_MOD_INS",BiologicalConstants.safeLoadImage("insertion.gif",16,16));
		BiologicalData.putResource(TagMappingLink.class,"ICON_MOD_DEL",BiologicalConstants.safeLoadImage("deletion.gif",16,16));
		renderLabel=new JLabel();
	}
		
	/**
	 * All three constructors pass straight to HierarchyLink; any BiologicalDuplicateException
	 * comes from there.
	 */
	public TagMappingLink(BiologicalLinkDefinition def, BiologicalData initiator,BiologicalData target) throws BiologicalDuplicateException
	{
		super(def, initiator, target);
	}

	public TagMappingLink(BiologicalLinkDefinition def,BiologicalData initiator, BiologicalData target, BiologicalPropertyValue required[]) throws BiologicalDuplicateException
	{
		super(def,initiator,target,required);
	}
	
	public TagMappingLink(BiologicalLinkDefinition def,BiologicalData initiator, BiologicalData target, BiologicalPropertyValue required[],boolean suppressChecks) throws BiologicalDuplicateException
	{
		super(def,initiator,target,required,suppressChecks);
	}
	
	/**
	 * Shows an optional minus for antisense, the position, then the modification and its base
	 * position. For example, antisense, position 15, "Insertion" at base 4 gives "(-15)
	 * [Insertion(4)]".
	 */
	public String toString()
	{
		boolean isAntisense=((Boolean)getProperty(FIELD_ANTISENSE)).booleanValue();
		int pos=((Number)getProperty(FIELD_POSITION)).intValue();
		String modStr=getProperty(FIELD_MODIFICATION).toString();
		int modPos=((Number)getProperty(FIELD_MODIFICATION_BASE_POS)).intValue();

		// For the two gene definitions the mapped gene's identity comes first, e.g. "{SYM}(-15)
		// [Insertion(4)]". getTarget is overridden, so this reads the non-tag end whichever way
		// the link was stored.
		if (getLinkDefinition().equivalentTo(LINK_HUMAN_GENE) || getLinkDefinition().equivalentTo(LINK_MOUSE_GENE))
		{
			String geneSym=getTarget().identity().toString();
			return "{"+geneSym+"}"+"("+(isAntisense?"-":"")+pos+")"+" ["+modStr+"("+modPos+")"+"]";			
		}
		return "("+(isAntisense?"-":"")+pos+")"+" ["+modStr+"("+modPos+")"+"]";
	}
	
	/**
	 * Puts the argument's toString and a space before toString(); a null argument raises
	 * NullPointerException.
	 */
	public String toText(Object shortContainerNameFinderObject)
	{
		return shortContainerNameFinderObject.toString()+" "+toString();
	}

	/**
	 * Sort rank used by compareTo and the canonical check in _markupLinkComponent: Canonical 0,
	 * Single Base Permutation 1, Insertion 2, Deletion 3.
	 */
	private static final int rankModification(String modStr)
	{
		if (modStr.equals(MODIFICATION_NONE))
		{
			return 0;
		}
		else if (modStr.equals(MODIFICATION_SNP))
		{
			return 1;
		}
		else if (modStr.equals(MODIFICATION_INSERTION))
		{
			return 2;
		}
		else if (modStr.equals(MODIFICATION_DELETION))
		{
			return 3;			
		}
		else if (modStr.equals(""))
		{
			// An empty modification ranks the same as Canonical, so it sorts and displays as
			// unmodified, though getModificationIcon still rejects it.
			return 0;
		}
		else
		{
			// Any other string fails here, which makes compareTo throw as well when two links tie
			// on position and strand.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Looks up the icons registered in the static block. Unlike rankModification it has no case
	 * for the empty string, so "" also throws; _markupLinkComponent catches that and shows no
	 * icon.
	 */
	private static final ImageIcon getModificationIcon(String modStr)
	{
		if (modStr.equals(MODIFICATION_NONE))
		{
			return (ImageIcon)BiologicalData.getResource(TagMappingLink.class,"ICON_MOD_NONE");
		}
		else if (modStr.equals(MODIFICATION_SNP))
		{
			return (ImageIcon)BiologicalData.getResource(TagMappingLink.class,"ICON_MOD_SNP");

		}
		else if (modStr.equals(MODIFICATION_INSERTION))
		{
			return (ImageIcon)BiologicalData.getResource(TagMappingLink.class,"ICON_MOD_INS");
		}
		else if (modStr.equals(MODIFICATION_DELETION))
		{
			return (ImageIcon)BiologicalData.getResource(TagMappingLink.class,"ICON_MOD_DEL");
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Two tag mappings sort by position ascending, then sense before antisense, then modification
	 * rank. For example, two links at position 12, one sense and one antisense: the sense one
	 * sorts first.
	 */
	public int compareTo(Object o)
	{
		if (o instanceof TagMappingLink)
		{
			int pos1=((Number)getProperty(FIELD_POSITION)).intValue();
			// The other link's properties are read through the BiologicalContainer view, so both
			// sides use the same property keys.
			int pos2=((Number)((BiologicalContainer)o).getProperty(FIELD_POSITION)).intValue();
			
			if (pos1 == pos2)
			{
				boolean isAntisense1=((Boolean)getProperty(FIELD_ANTISENSE)).booleanValue();
				boolean isAntisense2=((Boolean)((BiologicalContainer)o).getProperty(FIELD_ANTISENSE)).booleanValue();
				
				if (isAntisense1 == isAntisense2)
				{
					// Only reached when position and strand match, so an unrecognised modification
					// name throws only on such a tie.
					int modPos1=rankModification(getProperty(FIELD_MODIFICATION).toString());
					int modPos2=rankModification(((BiologicalContainer)o).getProperty(FIELD_MODIFICATION).toString());
					
					if (modPos1 == modPos2)
					{
						return 0;
					}
					else
					{
						return modPos1 < modPos2 ? -1 : 1;				
					}
				}
				else
				{
					// Here the flags differ, so this link sorts after the other exactly when it is
					// the antisense one.
					return isAntisense1 ? 1: -1;
				}
			}
			else
			{
				return pos1 < pos2 ? -1 : 1;
			}
		}
		// Any other object falls back to comparing toString texts, which uses the
		// position-and-modification format of toString on this side.
		return toString().compareTo(o.toString());
	}
	
	/**
	 * Builds a new label on each call for DEFAULT_SUMMARY, matched by identity (==); any other
	 * definition throws UnsupportedOperationException.
	 */
	public Component getDataSummaryComponent(BiologicalGUIComponentDefinition kgcd)
	{
		if (kgcd == BiologicalGUIComponentDefinition.DEFAULT_SUMMARY)
		{
			JLabel label=new JLabel();
			_markupLinkComponent(label);
			return label;
		}

		throw new UnsupportedOperationException();
	}
	
	public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition kgcd)
	{
		if (kgcd == BiologicalGUIComponentDefinition.DEFAULT_SUMMARY)
		{
			// Remarks and returns the shared static label. The next call on any instance
			// overwrites its text and icon, so the result suits one-off painting, not keeping.
			return _markupLinkComponent(renderLabel);
		}
		
		throw new UnsupportedOperationException();
	}

	/**
	 * Fills in the label's HTML text, opacity, font and icon, then returns the same label so both
	 * summary methods can share it.
	 */
	private JLabel _markupLinkComponent(JLabel label)
	{
		boolean isAntisense=((Boolean)getProperty(FIELD_ANTISENSE)).booleanValue();
		int pos=((Number)getProperty(FIELD_POSITION)).intValue();
		String modStr=getProperty(FIELD_MODIFICATION).toString();
		int modPos=((Number)getProperty(FIELD_MODIFICATION_BASE_POS)).intValue();

		// Rank 0 covers both Canonical and the empty string, and these get no bracketed base
		// position. For example, antisense at position 15 gives "(-) 15", while Insertion at base
		// 4 gives "[4](-) 15".
		if (rankModification(modStr) == 0)
		{
			label.setText("<html><table><tr><td nowrap>"+(isAntisense ? "(-) " : "")+pos+"</td></tr></table></html>");
		}
		else
		{		
			label.setText("<html><table><tr><td nowrap>"+("["+modPos+"]")+(isAntisense ? "(-) " : "")+pos+"</td></tr></table></html>");
		}
		// A JLabel is not opaque by default, so without this its background would not be painted.
		label.setOpaque(true);
		label.setFont((Font)GlobalProperties.get("DEFAULT_FONT"));
		try
		{
			// Every property is set again on each call because the static label carries the
			// previous link's state. The catch clears the icon so an empty or unknown modification
			// does not keep the last one shown.
			label.setIcon(getModificationIcon(modStr));
		}
		catch (IllegalArgumentException e)
		{
			label.setIcon(null);
		}
		return label;
	}

	// The tag is always reported as the initiator, whichever way the link was stored.
	public BiologicalData getInitiator()
	{
		BiologicalData init=super.getInitiator();
		
		// The LongTag class is looked up by name on every call. If the stored initiator is a tag
		// it is returned; otherwise the stored target is returned.
		if (BiologicalBrain.getKDOMClass("ca.talralix.discoveryspace.sage.kdom.LongTag").isAssignableFrom(init.getClass()))
		{
			return init;
		}
		else
		{
			return super.getTarget();
		}
	}
	
	/**
	 * Works together with getInitiator: when the stored target is the tag, the stored initiator is
	 * returned, so the two ends swap together.
	 */
	public BiologicalData getTarget()
	{
		BiologicalData tar=super.getTarget();
		
		if (BiologicalBrain.getKDOMClass("ca.talralix.discoveryspace.sage.kdom.LongTag").isAssignableFrom(tar.getClass()))
		{
			return super.getInitiator();
		}
		else
		{
			return tar;
		}
	}

	/**
	 * The same phrase for every definition in LINK_DEF.
	 */
	public String getVerb()
	{
		return("maps to");
	}
}
