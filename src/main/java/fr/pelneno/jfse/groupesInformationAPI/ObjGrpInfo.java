/*
 * Keeps information groups in insertion order and hands them out by index or filtered by group
 * number. genererBloc writes the whole list as one buffer by concatenating each group's own
 * encoding, so the order in the list is the order in the buffer.
 */
package fr.pelneno.jfse.groupesInformationAPI;

import fr.pelneno.jfse.serveur.decodageAPI.EncodageAPI;

import java.util.Vector;

/**
 * Liste ordonnée de groupes d'informations
 */
public class ObjGrpInfo {
    private Vector<GrpInfo> groupes = new Vector<GrpInfo>();

    public void add(GrpInfo groupe) {
        groupes.addElement(groupe);
    }

    public int size() {
        return groupes.size();
    }

    public GrpInfo elementAt(int index) {
        return groupes.elementAt(index);
    }

    /**
     * Groupes du numéro demandé, dans leur ordre
     */
    public ObjGrpInfo getFromType(int numGroupe) {
        ObjGrpInfo out = new ObjGrpInfo();
        for (int i = 0; i < groupes.size(); i++) {
            // Matching groups are the same objects that were added, kept in their order; no match
            // gives an empty list.
            if (groupes.elementAt(i).numGroupe == numGroupe) out.add(groupes.elementAt(i));
        }
        return out;
    }

    /**
     * Les groupes générés l'un après l'autre
     */
    public byte[] genererBloc() {
        EncodageAPI utilAPI = new EncodageAPI();
        byte out[] = new byte[0];
        for (int i = 0; i < groupes.size(); i++) {
            out = utilAPI.ConcatByteTab(out, groupes.elementAt(i).genererGroupe());
        }
        return out;
    }
}
