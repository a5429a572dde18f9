/*
 * Holds four PL/SQL anonymous blocks for the OWA gateway, each built once into a Statement with
 * named bind parameters. INIT loads header names and values into the OWA CGI environment, resets
 * the htp buffer, and returns the session SID and the APEX patch flag. GET_PAGE drains the htp
 * output into either a string or a temporary CLOB and reports whether wpg_docload holds a file
 * download. DOWNLOAD_BLOB and DOWNLOAD_BFILE fetch that download's content.
 */
package oracle.dbtools.apex;

import java.io.InputStream;
import java.io.Reader;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.jdbc.OracleBfile;

public enum OWAStatement {

    /**
     * The statements sit in a separate nested class because enum constants are created before the
     * enum's own static fields. The nested class is initialized on first access, so its fields are
     * ready when the constants are built.
     */
    DOWNLOAD_BFILE(Statements.DOWNLOAD_BFILE_STMT), DOWNLOAD_BLOB(Statements.DOWNLOAD_BLOB_STMT), GET_PAGE(Statements.GET_PAGE_STMT), INIT(Statements.INIT_STMT);

    private final Statement stmt;

    private OWAStatement(Statement stmt) {
        this.stmt = stmt;
    }

    public Statement stmt() {
        return stmt;
    }

    /**
     * Returns the encoded SQL of the statement with comments removed.
     */
    public String text() {
        return StatementBuilder.removeComments(StatementBuilder.encode(stmt));
    }

    // @formatter:off
    private static final class Statements {

        /**
         * <pre><code>Name:	 DOWNLOAD_BFILE
         *    Args:   [out] Content: BFILE
         * </code></pre>
         */
        private static final String DOWNLOAD_BFILE_SQL = "declare l_bfile bfile; begin wpg_docload.get_download_bfile(p_bfile=>l_bfile); dbms_lob.fileopen(l_bfile); :content := l_bfile; end;"; //$NON-NLS-1$
        /**
         * The BFILE is opened with dbms_lob.fileopen inside the block before the locator is
         * returned through :content as an OracleBfile.
         */
        private static final Statement DOWNLOAD_BFILE_STMT = StatementBuilder.call().append(DOWNLOAD_BFILE_SQL).parameter("content", OracleBfile.class, ParameterAccess.OUT).build();

        /**
         * <pre>
         * <code>Name:	 DOWNLOAD_BLOB
         *    Args:   [out] CONTENT: BLOB
         * </code>
         * </pre>
         */
        private static final String DOWNLOAD_BLOB_SQL = "begin wpg_docload.get_download_blob(p_blob=>:content); end;"; //$NON-NLS-1$
        /**
         * The BLOB locator is bound straight to :content and read on the Java side as an
         * InputStream.
         */
        private static final Statement DOWNLOAD_BLOB_STMT = StatementBuilder.call().append(DOWNLOAD_BLOB_SQL).parameter("content", InputStream.class, ParameterAccess.OUT).build();

        /**
         * <pre>
         * <code>Name:	 GET_PAGE
         *    Args:   [out] TEXT: VARCHAR2
         *            [out] LOB: CLOB
         *            [out] IS_FILE: VARCHAR2
         *            [out] DOC_INFO: VARCHAR2
         * </code></pre>
         */
        private static final String GET_PAGE_SQL = "declare\n" + " nlns        number := 99999999999;\n" + // number of lines
                " l_clob      CLOB;\n" + // clob to hold output
                " lines       htp.htbuf_arr;\n" + // apex output buffer
                " l_buff      varchar2(32767);\n" + // temp char var
                " l_clob_init boolean:= false;\n" + // clob status
                " l_file      varchar2(5);\n" + // is it a file?
                " l_doc_info  varchar2(1000);\n" + // meta-data
                "begin\n" + " OWA.GET_PAGE(lines, nlns);\n" + " if (nlns > 1) then\n" + "  for i in 1..nlns loop\n" + "   if (length(lines(i)) > 0) then\n" + "    if ((lengthb(l_buff) + lengthb(lines(i)))  > 32766) then\n"
                + "     if (NOT l_clob_init) then\n" + "      dbms_lob.createtemporary(l_clob, TRUE);\n" + "      dbms_lob.open(l_clob, dbms_lob.lob_readwrite);\n" + "      l_clob_init:=true;\n" + "     end if;\n"
                + "     dbms_lob.writeappend(l_clob,length2(l_buff),l_buff);\n" + "     l_buff := lines(i);\n" + "    else\n" + "     l_buff := l_buff || lines(i);\n" + "    end if;\n"
                + "   end if;\n" + "  end loop;\n" + " end if;\n" + " if (l_clob_init) then\n" + "  dbms_lob.writeappend(l_clob,length2(l_buff),l_buff);\n" + "  l_buff := '';\n" + " end if;\n"
                + " begin\n" + "  :text := l_buff;\n" + " exception when value_error then\n" + "  if (not l_clob_init) then\n"
                + "   dbms_lob.createtemporary(l_clob, true);\n" + "   dbms_lob.open(l_clob, dbms_lob.lob_readwrite);\n" + "   l_clob_init:=true;\n" + "  end if;\n"
                + "  dbms_lob.writeappend(l_clob,length2(l_buff),l_buff);\n" + " end;\n" + " :lob := l_clob;\n" + " if (wpg_docload.is_file_download) then\n" + "  l_file:='TRUE';\n"
                + "  wpg_docload.get_download_file(l_doc_info);\n" + " else\n" + "  l_file := 'FALSE';\n" + " end if;\n" + " :is_file := l_file;\n" + " :doc_info := l_doc_info;\n" + "end;";
        /**
         * OWA.GET_PAGE fills lines and sets nlns to the count returned. Non-empty lines are joined
         * in l_buff, and once adding a line would pass 32766 bytes the buffer goes to a temporary
         * CLOB made on first need. With 32000 buffered bytes and a 1000-byte line, 33000 exceeds
         * the limit, so 32000 bytes are written and l_buff restarts with that line. Since l_buff
         * starts null, lengthb gives null on the first line and the test falls through to
         * concatenation. If the CLOB was used, the rest is flushed and :text is empty; if
         * assigning :text raises value_error, the buffer goes to the CLOB instead.
         */
        private static final Statement GET_PAGE_STMT = StatementBuilder.call().append(GET_PAGE_SQL)
                .parameter("text", String.class, ParameterAccess.OUT)
                .parameter("lob", Reader.class, ParameterAccess.OUT)
                .parameter("is_file", String.class, ParameterAccess.OUT)
                .parameter("doc_info", String.class, ParameterAccess.OUT)
                .build();

        /**
         * <pre>
         * <code>Name:	 INIT
         *    Args:   [in] NM: VC_ARR
         *            [in] VL: VC_ARR
         *            [in] NUM_HEADERS: NUMBER
         *            [out] SID: VARCHAR2 // the USERENV/SID id
         *            [out] PATCH: VARCHAR2 // the patch from the APEX_RELEASE table, or N if not available
         * </code></pre>
         */
        private static final String INIT_SQL = "declare\n nm owa.vc_arr := :header_names;\n vl owa.vc_arr := :header_values;\n l_patch varchar2(10) := 'N'; \n" + "begin\n owa.init_cgi_env( :num_headers, nm, vl );\n htp.init;\n htp.HTBUF_LEN := 63;\n :sid := sys_context('USERENV','SID');\n declare\n  l_sql varchar(200) := 'select patch_applied from apex_release';\n begin\n  execute immediate l_sql into l_patch;\n exception\n  when others then\n   null;\n end;\n :patch := l_patch;\nend;"; //$NON-NLS-1$
        /**
         * owa.init_cgi_env takes num_headers pairs from the two arrays, so the count must match
         * their length. htp.init clears the output buffer and HTBUF_LEN is set to 63. The patch
         * query runs through execute immediate and ignores every error, so :patch stays 'N' when
         * apex_release cannot be read.
         */
        private static final Statement INIT_STMT = StatementBuilder.call().append(INIT_SQL)
                .parameter("num_headers", Integer.class, ParameterAccess.IN)
                .parameter("header_names", String[].class, ParameterAccess.IN)
                .parameter("header_values", String[].class, ParameterAccess.IN)
                .parameter("sid", String.class, ParameterAccess.OUT)
                .parameter("patch", String.class, ParameterAccess.OUT)
                .build();

    }
    // @formatter:on
}
