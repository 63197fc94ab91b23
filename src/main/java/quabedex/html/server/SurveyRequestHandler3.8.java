package quabedex.html.server;

import de.jalvivan.q.translation.controller.DatabaseAccess;
import java.io.File;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources$MSG_TYPE;
import quabedex.base.Ressources$PAGE;
import quabedex.base.Ressources$SU_RETURN_CODE;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.enums.SERVLET_ACTION;

/**
 * The class is final and holds only the cached lookup tables, the instance fields and the rethrow
 * helper; the static tables are shared across all instances.
 */
public final class SurveyRequestHandler3 {

    /**
     * Handler this class works alongside; set outside the code shown here.
     */
    private SurveyRequestHandler handler;
    /**
     * File for the adb app; only declared here.
     */
    private File adbApp;
    /**
     * Registry of interview views; only declared here.
     */
    private QViewRegistry interviewRegistry;

    /**
     * Resource access kept separately from databaseResourceAccess below, so the two can be set
     * independently.
     */
    private RessourceAccess resourceAccess;
    private RessourceAccess databaseResourceAccess;

    /**
     * Access to the translation database controller.
     */
    private DatabaseAccess databaseAccess;

    /**
     * Cache for pageOrdinals(); null until the first call. Only ADMINTEMPL (1) and CONTENTFRAME
     * (2) get non-zero entries.
     */
    private static int[] codeTable = null;

    /**
     * Cache for msgTypeOrdinals(); null until the first call.
     */
    private static int[] msgTypeOrdinalMap = null;

    /**
     * Cache for suReturnCodeOrdinals(); null until the first call.
     */
    private static int[] suReturnCodeOrdinalMap = null;

    // Lazily built lookup tables mapping enum ordinals to switch case numbers.
    private static int[] pageOrdinals() {
        int[] a;
        // The field is neither volatile nor guarded by a lock, so two threads may each build a
        // table; both produce the same contents, and whichever assignment lands last is the one
        // later calls reuse.
        if ((a = codeTable) != null) return a;
        // The array is sized from values() at run time, so any ordinal that exists there is a
        // valid index; slots not assigned below keep the int default 0, which matches no case
        // number and so falls to a switch default.
        a = new int[Ressources$PAGE.values().length];
        // A NoSuchFieldError here means the enum constant no longer exists in the enum class
        // loaded at run time; skipping it leaves that slot unset instead of failing the whole
        // table, so the remaining constants still map.
        try { a[Ressources$PAGE.ADMINTEMPL.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources$PAGE.CONTENTFRAME.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
        // The array is published only after every slot is filled, so a caller that sees the cached
        // field non-null never reads a partly built table within this thread.
        return codeTable = a;
    }

    /**
     * Maps each SU_RETURN_CODE ordinal to a case number from 1 to 8. The numbers follow constant
     * names alphabetically only in part, for example NO_ACCESS is 1 and NEXT_CASE is 2, so any
     * switch reading this table must use exactly these numbers and not the enum ordinals.
     */
    private static int[] suReturnCodeOrdinals() {
        int[] a;
        if ((a = suReturnCodeOrdinalMap) != null) return a;
        a = new int[Ressources$SU_RETURN_CODE.values().length];
        // The statements may be reordered freely because each one writes a distinct slot; what
        // must not change is the number paired with each constant.
        try { a[Ressources$SU_RETURN_CODE.ACK.ordinal()] = 7; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources$SU_RETURN_CODE.NACK.ordinal()] = 8; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources$SU_RETURN_CODE.NEXT_CASE.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources$SU_RETURN_CODE.NO_ACCESS.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources$SU_RETURN_CODE.SURVEY_ACTIVE.ordinal()] = 4; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources$SU_RETURN_CODE.SURVEY_EXISTS.ordinal()] = 3; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources$SU_RETURN_CODE.TRANSFER_ERROR.ordinal()] = 5; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources$SU_RETURN_CODE.TRANSFER_FINISHED.ordinal()] = 6; } catch (NoSuchFieldError ignore) { }
        return suReturnCodeOrdinalMap = a;
    }

    /**
     * Maps ERROR, INFO and WARNING to 1, 2 and 3; any other MSG_TYPE constant reads as 0.
     */
    private static int[] msgTypeOrdinals() {
        int[] a;
        if ((a = msgTypeOrdinalMap) != null) return a;
        a = new int[Ressources$MSG_TYPE.values().length];
        try { a[Ressources$MSG_TYPE.ERROR.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources$MSG_TYPE.INFO.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources$MSG_TYPE.WARNING.ordinal()] = 3; } catch (NoSuchFieldError ignore) { }
        return msgTypeOrdinalMap = a;
    }

    /**
     * Cache for fileTransferTypeOrdinals(); null until the first call.
     */
    private static int[] fileTransferTypeOrdinalMap = null;

    /**
     * Maps the six FileTransferType constants to 1 through 6 in alphabetical order of their names,
     * so ANDROID_DATAFILE is 1 and UNKNOWN is 6, whatever order the enum declares them in.
     */
    private static int[] fileTransferTypeOrdinals() {
        int[] a;
        if ((a = fileTransferTypeOrdinalMap) != null) return a;
        a = new int[FileTransferType.values().length];
        try { a[FileTransferType.ANDROID_DATAFILE.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
        try { a[FileTransferType.COLMAP.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
        try { a[FileTransferType.DATAFILE.ordinal()] = 3; } catch (NoSuchFieldError ignore) { }
        try { a[FileTransferType.MEDIAFILE.ordinal()] = 4; } catch (NoSuchFieldError ignore) { }
        try { a[FileTransferType.SURVEYZIP.ordinal()] = 5; } catch (NoSuchFieldError ignore) { }
        // UNKNOWN gets its own case number 6, so a switch can tell it apart from a constant with
        // no entry, which reads as 0.
        try { a[FileTransferType.UNKNOWN.ordinal()] = 6; } catch (NoSuchFieldError ignore) { }
        return fileTransferTypeOrdinalMap = a;
    }

    /**
     * Cache for servletActionOrdinals(); null until the first call.
     */
    private static int[] servletActionOrdinalMap = null;

    /**
     * Maps each listed SERVLET_ACTION to a case number from 1 to 126, assigned in alphabetical
     * order of the constant names. For example addlanguage is 1, login is 77 and validateids is
     * 126.
     */
    private static int[] servletActionOrdinals() {
        int[] a;
        if ((a = servletActionOrdinalMap) != null) return a;
        a = new int[SERVLET_ACTION.values().length];
        // Adding a constant to SERVLET_ACTION without a line here leaves its slot at 0, so a
        // switch over these numbers treats it like an unhandled action.
        try { a[SERVLET_ACTION.addlanguage.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.addquota.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.admin.ordinal()] = 3; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.adminmenu.ordinal()] = 4; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.androidadbimport.ordinal()] = 5; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.androidappreset.ordinal()] = 6; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.androiddeletesurvey.ordinal()] = 7; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.androidlicensing.ordinal()] = 8; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.archivesurvey.ordinal()] = 9; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.autostartappblockoff.ordinal()] = 10; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.autostartappblockon.ordinal()] = 11; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.autostartnetblockoff.ordinal()] = 12; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.autostartnetblockon.ordinal()] = 13; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capidelete.ordinal()] = 14; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capidownloadsurvey.ordinal()] = 15; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capigetserversurveylist.ordinal()] = 16; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capiinterviewerlogin.ordinal()] = 17; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capilogin.ordinal()] = 18; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capiresume.ordinal()] = 19; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capisaveserversettings.ordinal()] = 20; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capiserverlogin.ordinal()] = 21; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capisurveymainmenu.ordinal()] = 22; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capiuploaddata.ordinal()] = 23; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capturemediaupload.ordinal()] = 24; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.changeidstate.ordinal()] = 25; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.changelang.ordinal()] = 26; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.changequota.ordinal()] = 27; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.changerespidstate.ordinal()] = 28; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.checkskript2.ordinal()] = 29; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.clearid.ordinal()] = 30; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.clearowner.ordinal()] = 31; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.clientrequest.ordinal()] = 32; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.countquota.ordinal()] = 33; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.createlrs.ordinal()] = 34; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.createsurvey.ordinal()] = 35; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.deletecase.ordinal()] = 36; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.deletemediaupload.ordinal()] = 37; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.deletesurvey.ordinal()] = 38; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.dolicense.ordinal()] = 39; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.dotranslation.ordinal()] = 40; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloadcolmap.ordinal()] = 41; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloaddata.ordinal()] = 42; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloadfile.ordinal()] = 43; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloadmultis.ordinal()] = 44; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloadnativelang.ordinal()] = 45; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloadsingles.ordinal()] = 46; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloadvarinc.ordinal()] = 47; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editcase.ordinal()] = 48; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editcolmap.ordinal()] = 49; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editnative.ordinal()] = 50; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editnativelang.ordinal()] = 51; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editquota.ordinal()] = 52; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editreporting.ordinal()] = 53; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.edituserconfig.ordinal()] = 54; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editvarinc.ordinal()] = 55; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.expandskript.ordinal()] = 56; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.exportdbtable.ordinal()] = 57; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.exportjson.ordinal()] = 58; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.exportopenmedia.ordinal()] = 59; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.exportsurvey.ordinal()] = 60; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.filemenu.ordinal()] = 61; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.freezeinterviews.ordinal()] = 62; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.generateids.ordinal()] = 63; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.getfile.ordinal()] = 64; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.getjson.ordinal()] = 65; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.getlogfile.ordinal()] = 66; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.getobserverdata.ordinal()] = 67; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.getstatus.ordinal()] = 68; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.getvotingclients.ordinal()] = 69; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.gtcfileupload.ordinal()] = 70; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.gtctables.ordinal()] = 71; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.idmenu.ordinal()] = 72; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.idspagedatatable.ordinal()] = 73; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.importsurvey.ordinal()] = 74; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.initiallogin.ordinal()] = 75; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.lang2lrs.ordinal()] = 76; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.login.ordinal()] = 77; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.logout.ordinal()] = 78; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.lrs2translation.ordinal()] = 79; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.makeowner.ordinal()] = 80; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.next.ordinal()] = 81; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.openfile.ordinal()] = 82; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.printcase.ordinal()] = 83; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.printinterview.ordinal()] = 84; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.printquestionnaire.ordinal()] = 85; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.progress.ordinal()] = 86; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.quotamenu.ordinal()] = 87; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.readfromdatalist.ordinal()] = 88; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.readfrommiddb.ordinal()] = 89; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.readfrommildb.ordinal()] = 90; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.rebuildcolmap.ordinal()] = 91; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.rebuilddata.ordinal()] = 92; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.rebuildnativelang.ordinal()] = 93; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.rebuildvarinc.ordinal()] = 94; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.removerespid.ordinal()] = 95; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.resetvoting.ordinal()] = 96; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.savefile.ordinal()] = 97; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.savegtctableassign.ordinal()] = 98; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.savereporting.ordinal()] = 99; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.savetranslation.ordinal()] = 100; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.saveuser.ordinal()] = 101; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.saveuserassign.ordinal()] = 102; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.savevariable.ordinal()] = 103; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.sendsurvey.ordinal()] = 104; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.setsurveystatus.ordinal()] = 105; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.settranslators.ordinal()] = 106; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.showgtctable.ordinal()] = 107; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.showid.ordinal()] = 108; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.showquota.ordinal()] = 109; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.startappblock.ordinal()] = 110; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.startnetblock.ordinal()] = 111; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.startreadonly.ordinal()] = 112; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.startsurvey.ordinal()] = 113; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.startvoting.ordinal()] = 114; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.stopappblock.ordinal()] = 115; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.stopnetblock.ordinal()] = 116; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.surveyoverview.ordinal()] = 117; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.surveystats.ordinal()] = 118; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.translation.ordinal()] = 119; } catch (NoSuchFieldError ignore) { }
        // unknown has a real case number, 120, rather than 0, so a switch can give it its own
        // branch, separate from actions that are not listed at all.
        try { a[SERVLET_ACTION.unknown.ordinal()] = 120; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.uploadcolmap.ordinal()] = 121; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.uploadids.ordinal()] = 122; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.uploadpreloads.ordinal()] = 123; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.uploadquota.ordinal()] = 124; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.userassign.ordinal()] = 125; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.validateids.ordinal()] = 126; } catch (NoSuchFieldError ignore) { }
        return servletActionOrdinalMap = a;
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at run time, so this throws the original throwable
        // unchanged, checked or not, and the declared RuntimeException return is never produced;
        // callers can write "throw rethrow(e)" so the compiler sees the branch end.
        throw (T) thrown;
    }

}
