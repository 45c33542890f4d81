/*
 * Carries one content-list entry as private fields with read-only accessors of the same names.
 * String flags such as lockFl and amountType are kept as sent, and the int seqs name images on the
 * server. A pack lists its own entries in subPackageContentsList, which uses this same type.
 */
package net.lordavia.ge_puzzle_eng.models;

import java.util.List;

/**
 * One item of the server's content list. A pack holds its puzzles in subPackageContentsList.
 */
public class Content {
    private String amountType;
    private String contType;
    private String lockFl;
    private String contId;
    private String shopContId;
    private int contFileSeq;
    private int contImgFileSeq;
    private int shopPopFileSeq;
    private List<Content> subPackageContentsList;

    public String amountType() { return amountType; }

    public String contType() { return contType; }

    public String lockFl() { return lockFl; }

    public String contId() { return contId; }

    public String shopContId() { return shopContId; }

    public int contFileSeq() { return contFileSeq; }

    public int contImgFileSeq() { return contImgFileSeq; }

    public int shopPopFileSeq() { return shopPopFileSeq; }

    public List<Content> subPackageContentsList() { return subPackageContentsList; }
}
