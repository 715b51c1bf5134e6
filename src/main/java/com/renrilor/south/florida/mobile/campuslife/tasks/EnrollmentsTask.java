/*
 * Background tasks, each a ProgressTask subclass, that call a course and enrollment REST service
 * and turn the response into course objects. Each task stores its inputs in the constructor. Its
 * doInBackground calls one fetch method, which builds a URL from a base URL and percent-encoded
 * path parts. It sends a Request that carries the AuthCredentials singleton through
 * ResponseStatus.fetchResponse, with a timeout that is a multiple of AppConfig.baseTimeout. The
 * lookup tasks (subjects, terms, instruction modes, careers, campuses, enrollments) write into
 * shared collections in PushNotificationStateStore and return them, so their results outlive the
 * task, and some skip the network when their cache is already filled. An HTTP 401 calls
 * CommonUtil.logoutIfAuthenticated; most other failures are logged through DateParser.logError and
 * end in null or the cached data.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;
import android.util.Log;

import com.campus.app.AppConfig;
import com.c.a.courses.AcademicCareerList;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.CampusList;
import com.c.a.courses.Classes;
import com.c.a.courses.EnrollmentList;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.Planner;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.Status;
import com.c.a.courses.Subjects;
import com.c.a.courses.Terms;
import com.campus.app.core.DateParser;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.CampusComparator;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.LabelComparator;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.TextComparator;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Fetches the student's current enrollments for one term into the shared
 * PushNotificationStateStore.downloadList. It also holds the nested request tasks and two static
 * seat checks that work on a Classes.ClassEntry.
 */
public class EnrollmentsTask extends ProgressTask {


    /**
     * Enrolls in one class section by requesting /enrollClass/{subject}/{catalog}/{section}/{Y|N},
     * with an optional coreq query parameter, and returns the wrapped Status.
     */
    public static class EnrollClassTask extends ProgressTask {

        private String baseUrl;
        private String subject;
        private String catalogNumber;
        private String section;
        private Context context;
        /**
         * Becomes the last path segment: true sends "Y", false sends "N".
         */
        private boolean flag;
        /**
         * Optional; added as the only query parameter when it is not blank.
         */
        private String coreq;

        /**
         * The parameter names differ from the fields: subjLetter is stored as subject, classNumber
         * as catalogNumber and classSection as section, so callers must pass the catalog number
         * second and the section third.
         */
        public EnrollClassTask (Context c, String url, String subjLetter, String classNumber, String classSection, boolean swap, String coreq){

            this.context = c;
            this.baseUrl = url;
            this.subject = subjLetter;
            this.catalogNumber = classNumber;
            this.section = classSection;
            this.coreq = coreq;
            this.flag = swap;
        }

        /**
         * Returns null when the user is logged out, when baseUrl is blank, when no response
         * arrives, on a 401 and on any other error status. Otherwise it returns Status.wrap of the
         * response model, with no check of that model here.
         */
        protected com.c.a.courses.Status enrollClass(Object... params) {

            // This check comes before any URL is built, so a logged-out call makes no network
            // request.
            if (!CommonUtil.isLoggedIn()) return null;

            if (!CommonUtils.isBlank(baseUrl)) {

                String swapFlag = "N";
                if(flag){
                    swapFlag = "Y";
                }
                // For example, subject "MAT", catalog "2233", section "001" and flag false give
                // base + "/enrollClass/MAT/2233/001/N". Each part is percent-encoded on its own,
                // so the slashes between them stay literal.
                String target = baseUrl.trim() + "/enrollClass/" + CommonUtils.percentEncode(subject) + "/" +
                        CommonUtils.percentEncode(catalogNumber) + "/" + CommonUtils.percentEncode(section) + "/" +swapFlag;

                if(!CommonUtils.isBlank(coreq)){
                    target = target.trim() + "?coreq=" + CommonUtils.percentEncode(coreq);
                }
                Request user_req = new Request(target.trim(), AuthCredentials.getInstance());
                // Enroll, drop, swap and cart requests all wait three times the base timeout.
                Response response = ResponseStatus.fetchResponse(user_req, AppConfig.baseTimeout * 3L);

                if (response != null) {
                    // A 201 Created counts as success even when isError reports the response as an
                    // error, so the created-status model is still wrapped into a Status.
                    if (!response.isError() || response.getStatusCode() == HttpURLConnection.HTTP_CREATED) {

                        return com.c.a.courses.Status.wrap(response.getModel());

                    } else if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                        // On a 401 the session is ended and null is returned without logging the
                        // body.
                        CommonUtil.logoutIfAuthenticated(context);
                        return null;

                    } else {

                        // Any other error status is logged with its raw body and full URL, then
                        // control falls through to return null.
                        DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + target);
                    }
                } else {

                    // A null response from fetchResponse is treated as a timeout. The log names
                    // baseUrl, not the full target.
                    DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + baseUrl);
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Passes the task's params on; the request itself is built only from the constructor's
            // fields.
            return enrollClass(params);
        }
    }

    /**
     * Drops one class section by requesting /dropClass/{subject}/{catalog}/{section}, with an
     * optional coreq query parameter, and returns the wrapped Status.
     */
    public static class DropClassTask extends ProgressTask {

        private String baseUrl;
        private String subject;
        private String catalogNumber;
        private String section;
        private Context context;
        private String coreq;

        /**
         * Same parameter-to-field mapping as EnrollClassTask, but with no swap flag.
         */
        public DropClassTask (Context c, String url, String subjLetter, String classNumber, String classSection, String coreq){

            this.context = c;
            this.baseUrl = url;
            this.subject = subjLetter;
            this.catalogNumber = classNumber;
            this.section = classSection;
            this.coreq = coreq;
        }

        /**
         * Null when logged out, on no response, on a 401 and on any other error. Unlike
         * enrollClass, a 201 that isError flags is not treated as success here, and baseUrl is
         * used without a blank check or trim.
         */
        protected com.c.a.courses.Status dropClass(Object... params) {

            if (!CommonUtil.isLoggedIn()) return null;

            String target = baseUrl + "/dropClass/" + CommonUtils.percentEncode(subject) + "/" +
                    CommonUtils.percentEncode(catalogNumber) + "/" + CommonUtils.percentEncode(section);

            // Makes the URL "...?coreq=X" only when coreq is not blank; it is the only query
            // parameter.
            if(!CommonUtils.isBlank(coreq)){
                target = target + "?coreq=" + CommonUtils.percentEncode(coreq);
            }

            Request user_req = new Request(target, AuthCredentials.getInstance());
            Response response = ResponseStatus.fetchResponse(user_req, AppConfig.baseTimeout * 3L);

            if (response != null) {
                if (!response.isError()) {

                    return com.c.a.courses.Status.wrap(response.getModel());

                } else if( response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                    // A 401 logs the user out and returns null, with nothing written to the error
                    // log.
                    CommonUtil.logoutIfAuthenticated(context);
                    return null;
                } else {

                    DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + target);
                }
            } else {

                DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + baseUrl);
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return dropClass(params);
        }
    }

    /**
     * Loads the details of a single class section from
     * /classes/{subject}/{catalog}/{section}/{classNumber} and returns the first entry found.
     */
    public static class ClassDetailsTask extends ProgressTask {

        private String baseUrl;
        private String subject;
        private String catalogNumber;
        private String section;
        private String classNumber;
        private Context context;

        /**
         * Here classNumber is the catalog number, stored in catalogNumber, while classId is stored
         * in the classNumber field and becomes the fourth path segment.
         */
        public ClassDetailsTask (Context c, String url, String subjLetter, String classNumber, String classSection, String classId,
                                 boolean refresh){

            this.context = c;
            this.baseUrl = url;
            this.subject = subjLetter;
            this.catalogNumber = classNumber;
            this.section = classSection;
            this.classNumber = classId;
        }

        /**
         * Unlike the enroll and drop tasks, this one does not check the login state first. It
         * returns the first ClassEntry, or null when baseUrl is blank, the list is empty, no
         * response arrives or the status is an error.
         */
        protected Classes.ClassEntry fetchClassDetails(Object... params){

            if (!CommonUtils.isBlank(baseUrl)) {

                String target = baseUrl.trim() + "/classes/" + CommonUtils.percentEncode(subject) + "/" +
                                                               CommonUtils.percentEncode(catalogNumber) +
                                                               "/" + CommonUtils.percentEncode(section) +
                                                               "/" + CommonUtils.percentEncode(classNumber);
                Request user_req = new Request(target.trim(), AuthCredentials.getInstance());
                // Every list-style request in this class sets this same buffer size before it is
                // sent.
                user_req.setBufferSize(2009);
                // Class details wait four times the base timeout.
                Response response = ResponseStatus.fetchResponse(user_req, AppConfig.baseTimeout * 4L);

                if (response != null) {
                    if (!response.isError()) {

                        Classes classEntries = Classes.wrap(response.getModel());
                        // An empty classes array leaves the method and ends in null. When several
                        // entries come back, only index 0 is returned.
                        if(classEntries.getClasses().length > 0){

                            return classEntries.getClasses()[0];
                        }

                    } else if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                        CommonUtil.logoutIfAuthenticated(context);
                        return null;
                    } else{

                        DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + target);
                    }
                } else {

                    DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + target);
                }
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchClassDetails(params);
        }
    }

    /**
     * Loads the subject list for one institution from /subjects/{institution}, sorts it with
     * TextComparator and keeps it in PushNotificationStateStore.subjects.
     */
    public static class SubjectsTask extends ProgressTask {

        /**
         * The school argument becomes institutionCode, the only path part after /subjects/.
         */
        public SubjectsTask(Context c, String url, String school, boolean refresh) {

            this.context = c;
            this.baseUrl = url;
            this.institutionCode = school;
        }

        /**
         * Always returns the shared list itself. After a failed or empty fetch, callers get
         * whatever the list held before, which may be empty.
         */
        protected List<Subjects.SubjectEntry> fetchSubjects(Object... params) {
            if (!CommonUtils.isBlank(baseUrl)) {

                String target = baseUrl.trim() + "/subjects/" + CommonUtils.percentEncode(institutionCode);
                Request user_req = new Request(target.trim(), AuthCredentials.getInstance());
                // Redirects are followed only when the shared list already holds subjects. On the
                // first load, while it is empty, they are not.
                user_req.setFollowRedirects(!PushNotificationStateStore.subjects.isEmpty());
                user_req.setBufferSize(2009);
                Response response = ResponseStatus.fetchResponse(user_req, AppConfig.baseTimeout * 3L);

                if (response != null) {
                    if (!response.isError()) {

                        Subjects subjects = Subjects.wrap(response.getModel());
                        // An empty subjects array skips the clear, so a reply with no subjects
                        // leaves the cached list as it was.
                        if (subjects.getSubjects().length > 0 ) {

                            Subjects.SubjectEntry[] entries = subjects.getSubjects();
                            // Entries are sorted, then replace the shared list's subjects.
                            Arrays.sort(entries, new TextComparator());
                            PushNotificationStateStore.subjects.clear();
                            for(Subjects.SubjectEntry entry: entries){
                                PushNotificationStateStore.subjects.add(entry);
                            }
                        }
                    } else {
                        // On any error status the user is logged out only for a 401; every error
                        // status is then logged. A null response skips both and just returns the
                        // cache.
                        if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                            CommonUtil.logoutIfAuthenticated(context);
                        }
                        DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + baseUrl);
                    }
                }
            }
            // Callers get a reference to the shared list, not a copy, so later fetches change what
            // they hold.
            return PushNotificationStateStore.subjects;
        }

        @Override
        protected List<Subjects.SubjectEntry> doInBackground(Object[] params) {
            return fetchSubjects(params);
        }

        private String institutionCode;
        private Context context;
        private String baseUrl;
    }

    /**
     * Loads the instruction-mode list from /instructionmodes into
     * PushNotificationStateStore.sharedValueMap, as description mapped to mode code.
     */
    public static class InstructionModesTask extends ProgressTask {

        public InstructionModesTask(Context c, String url, String school, boolean refresh) {

            this.context = c;
            this.baseUrl = url;
        }

        /**
         * Requests only while the shared map is empty. Once any entry is stored, later calls
         * return the cached map without a network call.
         */
        protected Map<String, String> fetchInstructionModes(Object... params) {
            if (PushNotificationStateStore.sharedValueMap.isEmpty() && !CommonUtils.isBlank(baseUrl)) {

                String target = baseUrl.trim() + "/instructionmodes";
                Request sem_req = new Request(target, AuthCredentials.getInstance());
                sem_req.setBufferSize(2009);
                Response sem_res = ResponseStatus.fetchResponse(sem_req, AppConfig.baseTimeout * 3L);
                if (sem_res != null) {

                    if (!sem_res.isError()) {

                        try {
                            // Casts the model to JsonRecord. Any other type throws
                            // ClassCastException, which the catch below prints, leaving the map as
                            // it was.
                            JsonRecord root = (JsonRecord) sem_res.getModel();
                            JsonRecord resource = new JsonRecord(root);
                            // Expects an "InstructionModeList" array whose elements are Hashtables
                            // with "Descr" and "Mode" string values. A missing array adds nothing.
                            Object[] codeRecords = resource.getArray("InstructionModeList");
                            if (codeRecords != null) {
                                for (int i = 0; i < codeRecords.length; ++i) {

                                    Hashtable<String, Object> rec = (Hashtable<String, Object>) codeRecords[i];
                                    if (rec != null) {
                                        String descr = (String) rec.get("Descr");
                                        String code = (String) rec.get("Mode");
                                        // Both values must be non-blank. The map is keyed by
                                        // description, so a later record with the same Descr
                                        // replaces the earlier code; for example, Descr "A" with
                                        // Mode "X" and then Descr "A" with Mode "Y" leaves A
                                        // mapped to Y.
                                        if (!CommonUtils.isBlank(descr) && !CommonUtils.isBlank(code) ) {

                                            PushNotificationStateStore.sharedValueMap.put(descr, code);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {

                            ThrowableExtension.printStackTrace(ex);
                        }
                    } else {
                        // A 401 also logs the user out before the error is logged. A null response
                        // logs nothing and returns the current map.
                        if(sem_res.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                            CommonUtil.logoutIfAuthenticated(context);
                        }
                        DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + baseUrl);
                    }
                }
            }
            return PushNotificationStateStore.sharedValueMap;
        }

        @Override
        protected Map<String, String> doInBackground(Object[] params) {
            return fetchInstructionModes(params);
        }

        private String baseUrl;
        private Context context;
    }

    /**
     * Loads the academic careers offered in a term from /acadcareers?term=... into
     * PushNotificationStateStore.sortedTermItems. There each term maps to a TreeSet ordered by
     * LabelComparator.
     */
    public static class AcadCareersTask extends ProgressTask {

        /**
         * Only the context, url and term are stored; the term is the cache key.
         */
        public AcadCareersTask(Context c, String url, String school, String term, boolean refresh) {

            this.context = c;
            this.baseUrl = url;
            this.term = term;
        }

        /**
         * Requests only when no set is stored for this term yet, so each term is fetched once and
         * later calls reuse its set.
         */
        protected Map<String, TreeSet<AcademicCareerList.AcademicCareer>> fetchAcadCareers(Object... params) {
            if (!CommonUtils.isBlank(baseUrl) &&
                    (PushNotificationStateStore.sortedTermItems.size() == 0 || PushNotificationStateStore.sortedTermItems.get(term) == null)) {

                // The term goes into the query string as given; it is not run through
                // percentEncode like the path parts in the other tasks.
                String target = baseUrl.trim() + "/acadcareers?term=" + term;
                Request user_req = new Request(target.trim(), AuthCredentials.getInstance());
                user_req.setBufferSize(2009);
                // Careers and campus lists wait twice the base timeout.
                Response response = ResponseStatus.fetchResponse(user_req, AppConfig.baseTimeout * 2L);

                if (response != null) {
                    if (!response.isError()) {

                        try {

                            AcademicCareerList career = AcademicCareerList.wrap(response.getModel());
                            AcademicCareerList.AcademicCareer[] entries = career.getCareers();
                            if (entries != null) {

                                // Creates the term's set on first use. After that the set is
                                // reused and only added to.
                                if(PushNotificationStateStore.sortedTermItems.get(term) == null){

                                    PushNotificationStateStore.sortedTermItems.put(term,
                                            new TreeSet<AcademicCareerList.AcademicCareer>(new LabelComparator()));
                                }

                                TreeSet<AcademicCareerList.AcademicCareer> tSet = PushNotificationStateStore.sortedTermItems.get(term);
                                for (AcademicCareerList.AcademicCareer item : entries) {

                                    // The TreeSet keeps one of any entries that LabelComparator
                                    // ranks equal, and it holds them in that comparator's order.
                                    tSet.add(item);
                                }
                            }
                        } catch (Exception ex) {

                            // The catch covers the wrap and the adds, so a failure keeps the set
                            // and the items already added.
                            ThrowableExtension.printStackTrace(ex);
                        }
                    } else {
                        if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                            CommonUtil.logoutIfAuthenticated(context);
                        }
                        DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + baseUrl);
                    }
                }
            }
            // Returns the whole map of every term loaded so far; callers look up their own term in
            // it.
            return PushNotificationStateStore.sortedTermItems;
        }

        @Override
        protected Map<String, TreeSet<AcademicCareerList.AcademicCareer>> doInBackground(Object[] params) {
            return fetchAcadCareers(params);
        }

        private String term;
        private String baseUrl;
        private Context context;
    }

    /**
     * Posts the shared search criteria to /search?page=N and returns that page of classes. Each
     * entry gets a "waitilistCode" flag, and total and count are set for paging.
     */
    public static class SearchTask extends ProgressTask{

        /**
         * Holds the base URL passed as url; "/search?page=" is appended to it.
         */
        protected String query;
        /**
         * Total hit count from the response's "total" field. It stays 0 when that field is blank,
         * and is corrected at the end of searchPage.
         */
        protected int total = 0;
        private int page = 1;
        /**
         * Number of entries in the last response's classes array, set before the loop adds them.
         */
        protected int count;
        protected boolean includeClosed;
        private Context context;

        /**
         * The constructor sets the page number and clears count; total starts at 0 from its
         * initializer.
         */
        public SearchTask(Context c, String url, boolean closeSections, int pageNum){

            this.context = c;
            this.query = url;
            this.includeClosed = closeSections;
            this.count = 0;
            this.page = pageNum;
        }

        /**
         * Needs PushNotificationStateStore.classSearchRequest to be set and query to be non-blank.
         * Otherwise it returns an empty list, and total ends at 0.
         */
        protected List<Classes.ClassEntry> searchPage(Object... params){

            List<Classes.ClassEntry> pageEntries = new ArrayList<>();

            if (PushNotificationStateStore.classSearchRequest != null && !CommonUtils.isBlank(query)) {

                String target = query.trim() + "/search?page=" + page;
                Request req = new Request(target.trim(), AuthCredentials.getInstance());
                req.setCacheMode(1);
                req.setBufferSize(2009);
                // The request body is the shared search criteria, so they must be set in
                // PushNotificationStateStore before this task runs.
                req.setPayload(PushNotificationStateStore.classSearchRequest);

                Response response = ResponseStatus.fetchResponse(req, AppConfig.baseTimeout * 3L);

                if (response != null) {
                    if (!response.isError()) {

                        Classes classEntries = Classes.wrap(response.getModel());
                        // A blank "total" leaves totalInt at 0. A non-numeric value throws
                        // NumberFormatException, which nothing in this method catches.
                        String sTotal = (String) classEntries.parseData("total");
                        int totalInt = 0;
                        if(!CommonUtils.isBlank(sTotal)){
                            totalInt = Integer.parseInt(sTotal);
                        }
                        String sStart = (String) classEntries.parseData("startEnable");
                        if(!CommonUtils.isBlank(sStart)){
                            Integer.parseInt(sStart);
                        }
                        String sEnd = (String) classEntries.parseData("end");
                        if(!CommonUtils.isBlank(sEnd)){
                            Integer.parseInt(sEnd);
                        }
                        String sNextPage = (String) classEntries.parseData("nextPage");
                        if(!CommonUtils.isBlank(sNextPage)){
                            Integer.parseInt(sNextPage);
                        }

                        // Logs the four raw paging strings at error level under the tag " Search
                        // Enr ".
                        Log.e(" Search Enr "," sTotal " + sTotal + " sStart " + sStart + " sEnd " + sEnd + " sNextPage " + sNextPage);

                        // total is set from the server before the entries are walked; it is
                        // changed below only when 0 or under the count condition.
                        total = totalInt;
                        Classes.ClassEntry[] classesArray = classEntries.getClasses();
                        count = classesArray.length;
                        for (Classes.ClassEntry entry : classesArray) {

                            entry.getClassType();
                            entry.getClassStatus();

                            String totalEnroll = entry.getEnrollmentTotal();
                            String maxEnroll = entry.getEnrollmentCap();

                            String waitListCount = entry.getWaitListTotal();
                            String waitListCap = entry.getWaitListCap();

                            if(!CommonUtils.isBlank(totalEnroll)){
                                Integer.parseInt(totalEnroll);
                            }

                            if(!CommonUtils.isBlank(maxEnroll)){
                                Integer.parseInt(maxEnroll);
                            }

                            // Blank wait list counts and caps count as 0, so a class with no wait
                            // list data gets code 0 below.
                            int waitListCountInt = 0;
                            if(!CommonUtils.isBlank(waitListCount)){
                                waitListCountInt = Integer.parseInt(waitListCount);
                            }

                            int waitListCapInt = 0;
                            if(!CommonUtils.isBlank(waitListCap)){
                                waitListCapInt = Integer.parseInt(waitListCap);
                            }

                            // The strict checks mean a wait list with a cap of zero, or a full
                            // one, is marked 0. For example, 3 of 10 gives 1, 0
                            // of 10 gives 1, and 10 of 10 gives 0.
                            if( waitListCapInt > 0 && waitListCountInt < waitListCapInt){
                                //if waitlisted code is "1", means a class can be waitlisted
                                entry.setInt("waitilistCode", 1);
                            }
                            else{

                                // This branch also covers a blank cap, which parses to 0.
                                entry.setInt("waitilistCode", 0);
                            }
                            // Every entry is added whatever its seat or wait list state; only
                            // ClassListTask filters.
                            pageEntries.add(entry);
                        }
                    } else {
                        if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                            CommonUtil.logoutIfAuthenticated(context);
                        }

                        DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + query);
                    }
                } else {

                    DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + query);
                }
            }

            // When the number kept differs from the number received and total equals count, total
            // is set to the number kept.
            if(count != pageEntries.size()){
                if(total == count){
                    total = pageEntries.size();
                }
            }
            // A missing or zero server total falls back to the page size. For example, no "total"
            // field and 20 entries give total 20.
            if(total == 0){
                total = pageEntries.size();
            }
            return pageEntries;
        }

        @Override
        protected Object doInBackground(Object[] params){

            return searchPage(params);
        }
    }

    /**
     * Loads the sections of a class from /classes/{subject}/{catalog}/{section}/{classNumber}. It
     * keeps only sections with free seats or wait list room and flags each with "waitilistCode".
     */
    public static class ClassListTask extends ProgressTask {

        private String baseUrl;
        private String subject;
        private String catalogNumber;
        private String section;
        private String classNumber;
        private Context context;
        /**
         * Number of sections in the response before filtering, so it can be larger than the
         * returned list.
         */
        protected int count;


        /**
         * Parameter mapping matches ClassDetailsTask: classNumber fills catalogNumber and classId
         * fills classNumber.
         */
        public ClassListTask (Context c, String url, String subjLetter, String classNumber, String classSection, String classId){

            this.context = c;
            this.baseUrl = url;
            this.subject = subjLetter;
            this.catalogNumber = classNumber;
            this.section = classSection;
            this.classNumber = classId;
        }

        /**
         * Null when logged out. Otherwise a list that is empty on a blank baseUrl, no response,
         * any error or when no section qualifies.
         */
        protected List<Classes.ClassEntry> fetchClasses(Object... params) {

            if (!CommonUtil.isLoggedIn()) return null;

            List<Classes.ClassEntry> pageEntries = new ArrayList<>();

            if (!CommonUtils.isBlank(baseUrl)) {

                String target = baseUrl.trim() + "/classes/" + CommonUtils.percentEncode(subject)
                                                             + "/" + CommonUtils.percentEncode(catalogNumber)
                                                             + "/" + CommonUtils.percentEncode(section)
                                                             + "/" + CommonUtils.percentEncode(classNumber) ;
                Request user_req = new Request(target.trim(), AuthCredentials.getInstance());
                user_req.setBufferSize(2009);
                Response response = ResponseStatus.fetchResponse(user_req, AppConfig.baseTimeout * 3L);
                if (response != null) {
                    if (!response.isError()) {

                        Classes.ClassEntry[] classesArray = Classes.wrap(response.getModel()).getClasses();
                        count = classesArray.length;
                        for (Classes.ClassEntry entry : classesArray) {

                            entry.getClassType();
                            entry.getClassStatus();

                            String totalEnroll = entry.getEnrollmentTotal();
                            String maxEnroll = entry.getEnrollmentCap();

                            String waitListCount = entry.getWaitListTotal();
                            String waitListCap = entry.getWaitListCap();

                            int totalEnrollInt = 0;
                            if(!CommonUtils.isBlank(totalEnroll)){
                                totalEnrollInt = Integer.parseInt(totalEnroll);
                            }

                            int maxEnrollInt = 0;
                            if(!CommonUtils.isBlank(maxEnroll)){
                                maxEnrollInt = Integer.parseInt(maxEnroll);
                            }

                            int waitListCountInt = 0;
                            if(!CommonUtils.isBlank(waitListCount)){
                                waitListCountInt = Integer.parseInt(waitListCount);
                            }

                            int waitListCapInt = 0;
                            if(!CommonUtils.isBlank(waitListCap)){
                                waitListCapInt = Integer.parseInt(waitListCap);
                            }

                            // For example, 28 of 30 enrolled with a 0/0 wait list is kept with
                            // code 0; 30 of 30 with 2 of 5 waiting is kept with code 1; 30 of 30
                            // with 5 of 5 waiting is left out.
                            if(totalEnrollInt < maxEnrollInt ||                                 // if class has enrollment seats available
                              (totalEnrollInt >= maxEnrollInt && waitListCountInt < waitListCapInt)) // if class doesn't have enrollment seats but waitlist seats
                            {                                                                    // add to results
                                // Only room on the wait list sets code 1. A section kept for free
                                // seats alone gets 0 when its wait list is full or has a cap of 0.
                                if( waitListCountInt < waitListCapInt){
                                    //if waitlisted code is "1", means a class can be waitlisted
                                    entry.setInt("waitilistCode", 1);}
                                else{
                                    entry.setInt("waitilistCode", 0);
                                }
                                    pageEntries.add(entry);
                            }
                        }
                    } else if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                        CommonUtil.logoutIfAuthenticated(context);
                    }else {

                        DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + baseUrl);
                    }
                } else {

                    DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + baseUrl);
                }
            }

            return pageEntries;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchClasses(params);
        }
    }

    /**
     * Looks up an external scheduler link from the add-ons resource and stores it in
     * PushNotificationStateStore.pendingSyncKey.
     */
    public static class CollegeSchedulerUrlTask extends ProgressTask {

        private String baseUrl;
        private Context context;

        public CollegeSchedulerUrlTask (Context c, String url){

            this.context = c;
            this.baseUrl = url;
        }

        /**
         * Always returns an empty list; the result reaches callers only through
         * PushNotificationStateStore.pendingSyncKey.
         */
        protected List<Classes.ClassEntry> fetchCollegeSchedulerUrl(Object... params) {

            List<Classes.ClassEntry> pageEntries = new ArrayList<>();

            if (!CommonUtils.isBlank(baseUrl)){

                // Cleared before the request, so any failure leaves it null instead of a link from
                // an earlier run.
                PushNotificationStateStore.pendingSyncKey = null;

                try {

                    // String.replace swaps every "enrollment" in the URL for "addons", so a base
                    // ending in "/enrollment" is turned into one ending in "/addons".
                    String target = baseUrl.trim().replace("enrollment","addons");
                    Request user_req = new Request(target.trim(), AuthCredentials.getInstance());
                    user_req.setBufferSize(2009);
                    Response response = ResponseStatus.fetchResponse(user_req, AppConfig.baseTimeout * 4L);
                    if (response != null) {
                        if (!response.isError()) {

                            JsonRecord root = (JsonRecord) response.getModel();
                            JsonRecord resource = new JsonRecord(root);
                            // A missing "CollegeScheduler" object yields null and nothing is
                            // stored. A value of another type throws ClassCastException, which is
                            // caught below.
                            Hashtable<String, Object> record = (Hashtable<String, Object>)resource.parseData("CollegeScheduler");
                            if(record != null){
                                String url = (String)record.get("url");
                                if(!CommonUtils.isBlank(url)){
                                    // Stored only when the "url" value is not blank, so
                                    // pendingSyncKey stays null otherwise.
                                    PushNotificationStateStore.pendingSyncKey = url;
                                }
                            }
                        } else if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                            CommonUtil.logoutIfAuthenticated(context);
                        }else {

                            DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + target);
                        }
                    } else {

                        DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + target);
                    }
                } catch(Exception ex){

                    ThrowableExtension.printStackTrace(ex);
                }
            }

            return pageEntries;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCollegeSchedulerUrl(params);
        }
    }

    /**
     * Loads the terms open to class search from {base}/terms/N into
     * PushNotificationStateStore.classSearchTerms.
     */
    public static class TermsTask extends ProgressTask {

        /**
         * The path is appended here, so baseUrl already holds the full target and fetchTerms only
         * trims it.
         */
        public TermsTask(Context c, String bUrl) {

            this.context = c;
            this.baseUrl = bUrl + "/terms/N";
        }

        /**
         * Always returns the shared list. When the fetch fails, callers get the earlier contents,
         * which may be empty.
         */
        protected List<Terms.Term> fetchTerms(Object... params) {
            if (!CommonUtils.isBlank(baseUrl)) {

                String target = baseUrl.trim();
                Request req = new Request(target, AuthCredentials.getInstance());
                // As with subjects, redirects are followed only once the shared term list has
                // entries.
                req.setFollowRedirects(!PushNotificationStateStore.classSearchTerms.isEmpty());
                Response response = ResponseStatus.fetchResponse(req, AppConfig.baseTimeout * 3L);

                if(response != null){
                    if(!response.isError()){

                        Terms terms = Terms.wrap(response.getModel());
                        // A null wrapper or an empty terms array leaves the cache as it was and
                        // sends "error" through reportProgress.
                        if (terms != null && terms.getTerms().length > 0){

                            // Clearing just before addAll makes each good reply replace the list
                            // in full, in server order.
                            PushNotificationStateStore.classSearchTerms.clear();
                            PushNotificationStateStore.classSearchTerms.addAll(Arrays.asList(terms.getTerms()));
                        }
                        else{
                            reportProgress("error");
                        }
                    }
                    else if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                        // Only a 401 is handled. Other error statuses and a null response are
                        // neither logged nor reported, and the cached list is returned.
                        CommonUtil.logoutIfAuthenticated(context);
                    }

                }
            }
            return PushNotificationStateStore.classSearchTerms;
        }

        @Override
        protected List<Terms.Term> doInBackground(Object[] params) {
            return fetchTerms(params);
        }

        private String baseUrl;
        private Context context;
    }

    /**
     * Loads the planner items for an institution and career from /planner, with an optional term
     * number.
     */
    public static class PlannerTask extends ProgressTask {

        private String baseUrl;
        private String termNumber;
        private String institution;
        private String acadCareer;
        private Context context;

        /**
         * Note the order: school, then career, then term number, which map to institution,
         * acadCareer and termNumber.
         */
        public PlannerTask(Context c, String url,  String school, String career, String termNo, boolean refresh) {

            this.context = c;
            this.baseUrl = url;
            this.institution = school;
            this.termNumber = termNo;
            this.acadCareer = career;
        }


        /**
         * Returns the items array only when it is non-empty. It returns null on an empty planner,
         * a blank baseUrl, no response, any error status or any exception.
         */
        protected Planner.PlannerItem[] fetchPlanner(Object... params) {

            if (!CommonUtils.isBlank(baseUrl)) {

                try{

                    // For example, institution "A", career "B" and term "T" give base +
                    // "/planner?institution=A&acadCareer=B&termNo=T".
                    String target = baseUrl.trim() + "/planner?institution=" + CommonUtils.percentEncode(institution) +
                                                     "&acadCareer=" + CommonUtils.percentEncode(acadCareer);

                    // A blank term number leaves the query at institution and acadCareer only.
                    if(!CommonUtils.isBlank(termNumber)){

                        target = target.trim() + "&termNo=" + CommonUtils.percentEncode(termNumber);
                    }
                    Request user_req = new Request(target.trim(), AuthCredentials.getInstance());
                    user_req.setBufferSize(2009);
                    Response response = ResponseStatus.fetchResponse(user_req, AppConfig.baseTimeout * 4L);
                    if (response != null) {
                        if (!response.isError()) {

                            Planner planner = Planner.wrap(response.getModel());
                            if (planner != null && planner.getItems().length > 0 ) {

                               return planner.getItems();
                            }
                        } else if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                            // On a 401 the user is logged out and null is returned at the end,
                            // with no error log.
                            CommonUtil.logoutIfAuthenticated(context);
                        }
                        else {

                            DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + target);
                        }
                    } else {

                        DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + target);
                    }
                }
                catch(Exception ex){

                    // Exceptions from building the URL, the request or the wrap are printed and
                    // end in null.
                    ThrowableExtension.printStackTrace(ex);
                }
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPlanner(params);
        }

    }

    /**
     * Loads a term's campus list from /campusList/{term} and builds two shared indexes:
     * sortedFilterMap by campus description and sortedFilterSets by college description.
     */
    public static class CampusListTask extends ProgressTask{

        private String baseUrl;
        private String term;
        private Context context;

        public CampusListTask(Context c, String url, String semester){

            this.context = c;
            this.baseUrl = url;
            this.term = semester;
        }

        /**
         * Groups campuses by their college description into CampusComparator-ordered sets in
         * sortedFilterSets. Existing sets are kept and added to, never cleared.
         */
        private void  indexByCampusCode(CampusList.Campus[] campuses){

            if(campuses != null){

                // The first pass only creates the missing sets, so that the second pass can add
                // each campus to a set that exists.
                for(CampusList.Campus campus: campuses){

                    if(!CommonUtils.isBlank(campus.getCollegeDescr()) &&
                            !PushNotificationStateStore.sortedFilterSets.containsKey(campus.getCollegeDescr()) ){

                        PushNotificationStateStore.sortedFilterSets.put(campus.getCollegeDescr(),
                                                                        new TreeSet<CampusList.Campus>(new CampusComparator()));
                    }
                }

                // Campuses with a blank college description are skipped. A set ignores any campus
                // that CampusComparator ranks equal to one already in it.
                for(CampusList.Campus entry: campuses){

                    String college = entry.getCollegeDescr();
                    if( !CommonUtils.isBlank(college)){

                        TreeSet<CampusList.Campus> set =  PushNotificationStateStore.sortedFilterSets.get(college);
                        if(set != null){

                            set.add(entry);
                        }
                    }
                }
            }
        }

        /**
         * Rebuilds sortedFilterMap, keyed by campus description and mapped to one campus each. It
         * clears the map first, unlike the sets.
         */
        private void indexById(CampusList.Campus[] campuses){

            if(campuses != null){
                PushNotificationStateStore.sortedFilterMap.clear();
                // Sorts the caller's array in place, so the array that fetchCampusList returns is
                // in CampusComparator order.
                Arrays.sort(campuses, new CampusComparator());

                for(CampusList.Campus entry: campuses){

                    String field = entry.getCampusDescr();
                    // After the sort, the first campus with a given description is kept and later
                    // ones with the same description are skipped.
                    if( !CommonUtils.isBlank(field)   &&
                         entry.getCampusDescr() != null &&
                        !PushNotificationStateStore.sortedFilterMap.containsKey(entry.getCampusDescr()) ){

                        PushNotificationStateStore.sortedFilterMap.put(field, entry);
                    }
                }
            }
        }

        /**
         * Requests only while either index is empty. When both are filled it returns null without
         * a request, so callers then read the indexes instead of the return value.
         */
        protected CampusList.Campus[] fetchCampusList(Object... params){

            if ( !CommonUtils.isBlank(baseUrl) && ( PushNotificationStateStore.sortedFilterSets.isEmpty() ||   PushNotificationStateStore.sortedFilterMap.isEmpty())) {

                String target = baseUrl.trim() + "/campusList/" + CommonUtils.percentEncode(term);
                Request sem_req = new Request(target,AuthCredentials.getInstance());
                Response sem_res = ResponseStatus.fetchResponse(sem_req, AppConfig.baseTimeout * 2L);

                if(sem_res != null){
                    if(!sem_res.isError()){

                        CampusList campuses = CampusList.wrap(sem_res.getModel());
                        if(campuses != null && campuses.getCampuses().length > 0 ){

                            CampusList.Campus[] array = campuses.getCampuses();
                            if(array != null){
                                // indexById runs first and sorts the array; the sets are then
                                // filled from that sorted order.
                                indexById(array);
                                indexByCampusCode(array);
                            }
                            return array;
                        }
                        else{

                            // An empty or missing campus list reports "error" and returns null.
                            reportProgress("error");
                        }
                    }else{
                        // Only a 401 has an effect (logout). Other errors and a null response
                        // return null silently.
                        if(sem_res.isError() &&  sem_res.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                            CommonUtil.logoutIfAuthenticated(context);
                        }
                    }

                }
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCampusList(params);
        }
    }

    /**
     * Lists the classes in the shopping cart from /listShoppingCart, with an optional term path
     * segment.
     */
    public static class ShoppingCartTask extends ProgressTask {

        private String baseUrl;
        private String term;
        private Context context;

        public ShoppingCartTask(Context c, String url,  String semester, boolean refresh) {

            this.context = c;
            this.baseUrl = url;
            this.term = semester;
        }

        /**
         * Null only when logged out. Otherwise returns every cart entry unfiltered, or an empty
         * list on any failure or exception.
         */
        protected List<Classes.ClassEntry> fetchShoppingCart(Object... params) {

            if (!CommonUtil.isLoggedIn()) return null;

            List<Classes.ClassEntry> pageEntries = new ArrayList<>();

            if (!CommonUtils.isBlank(baseUrl)) {

                try {

                    String target = baseUrl.trim() + "/listShoppingCart";

                    // A blank term calls /listShoppingCart with no term segment.
                    if (!CommonUtils.isBlank(term)) {
                        target = target + "/" + CommonUtils.percentEncode(term);
                    }
                    Request user_req = new Request(target.trim(), AuthCredentials.getInstance());
                    user_req.setBufferSize(2009);
                    // The only request in this class that sets attempts, here 2; it also waits
                    // four times the base timeout.
                    user_req.setAttempts(2);
                    Response response = ResponseStatus.fetchResponse(user_req, AppConfig.baseTimeout * 4L);
                    if (response != null) {
                        if (!response.isError()) {

                            Classes classEntries = Classes.wrap(response.getModel());
                            // Null checks on the wrapper and the array turn a reply with no
                            // classes into an empty list instead of an exception.
                            if(classEntries != null) {
                                Classes.ClassEntry[] classesArray = classEntries.getClasses();
                                if(classesArray != null){
                                    for (Classes.ClassEntry entry : classesArray) {
                                        pageEntries.add(entry);
                                    }
                                }
                            }
                        } else if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                            CommonUtil.logoutIfAuthenticated(context);
                        }else {

                            DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + target);
                        }
                    } else {

                        DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + target);
                    }
                } catch (Exception ex) {

                    ThrowableExtension.printStackTrace(ex);
                }
            }

            return pageEntries;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchShoppingCart(params);
        }
    }

    /**
     * Adds one class section to the shopping cart through
     * /addToShoppingCart/{subject}/{catalog}/{section}/{classNumber} and returns the wrapped
     * Status.
     */
    public static class AddToCartTask extends ProgressTask {

        private String baseUrl;
        private String subject;
        private String catalogNumber;
        private String section;
        private String classNumber;
        private Context context;


        /**
         * classNumber fills catalogNumber and classId fills classNumber, the last path segment.
         */
        public AddToCartTask(Context c, String url, String subjLetter, String classNumber,
                             String classSection, String classId) {

            this.context = c;
            this.baseUrl = url;
            this.subject = subjLetter;
            this.catalogNumber = classNumber;
            this.section = classSection;
            this.classNumber = classId;
        }

        /**
         * Null when logged out, on a blank baseUrl, no response or any error status. A 401 logs
         * out and reaches the final return null instead of returning at once.
         */
        protected com.c.a.courses.Status addToCart(Object... params) {

            if (!CommonUtil.isLoggedIn()) return null;

            if (!CommonUtils.isBlank(baseUrl)) {

                String target = baseUrl.trim() + "/addToShoppingCart/" + CommonUtils.percentEncode(subject) + "/" +
                                                CommonUtils.percentEncode(catalogNumber) + "/" +
                                                CommonUtils.percentEncode(section) + "/" +
                                                CommonUtils.percentEncode(classNumber);
                Request user_req = new Request(target.trim(), AuthCredentials.getInstance());
                Response response = ResponseStatus.fetchResponse(user_req, AppConfig.baseTimeout * 3L);

                if (response != null) {
                    if (!response.isError()) {

                        return com.c.a.courses.Status.wrap(response.getModel());
                    } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {

                        CommonUtil.logoutIfAuthenticated(context);
                    } else {

                        DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + target);
                    }
                } else {

                    DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + baseUrl);
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return addToCart(params);
        }
    }

    /**
     * Removes one class section from the shopping cart through /dropFromShoppingCart/... with the
     * same four path parts and results as AddToCartTask.
     */
    public static class DropFromCartTask extends ProgressTask {

        private String baseUrl;
        private String subject;
        private String catalogNumber;
        private String section;
        private String classNumber;
        private Context context;


        /**
         * Same parameter-to-field mapping as AddToCartTask.
         */
        public DropFromCartTask(Context c, String url, String subjLetter, String classNumber,
                                String classSection, String classId) {

            this.context = c;
            this.baseUrl = url;
            this.subject = subjLetter;
            this.catalogNumber = classNumber;
            this.section = classSection;
            this.classNumber = classId;
        }

        protected com.c.a.courses.Status dropFromCart(Object... params) {

            if (!CommonUtil.isLoggedIn()) return null;

            if (!CommonUtils.isBlank(baseUrl)) {

                String target = baseUrl.trim() + "/dropFromShoppingCart/" +
                        CommonUtils.percentEncode(subject) + "/" +
                        CommonUtils.percentEncode(catalogNumber) + "/" +
                        CommonUtils.percentEncode(section) + "/" +
                        CommonUtils.percentEncode(classNumber);
                Request user_req = new Request(target.trim(), AuthCredentials.getInstance());
                Response response = ResponseStatus.fetchResponse(user_req, AppConfig.baseTimeout * 3L);

                if (response != null) {
                    if (!response.isError()) {

                        return com.c.a.courses.Status.wrap(response.getModel());
                    } else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                        CommonUtil.logoutIfAuthenticated(context);
                    } else {

                        DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + target);
                    }
                } else {

                    DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + baseUrl);
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return dropFromCart(params);
        }
    }

    /**
     * Swaps an enrolled section for another through
     * /swapClass/{subject}/{catalog}/{section}/{Y|N}, with optional "to" and coreq query
     * parameters, and returns the wrapped Status.
     */
    public static class SwapClassTask extends ProgressTask {

        private String baseUrl;
        private String subject;
        private String catalogNumber;
        private String section;
        private Context context;
        private boolean flag;
        private String toClass;
        private String coreqClass;


        /**
         * swap becomes the Y/N segment; toClass and coreqClass feed the "to" and "coreq" query
         * parameters.
         */
        public SwapClassTask(Context c, String url, String subjLetter, String classNumber, String classSection,
                             boolean swap, String toClass, String coreqClass){

            this.context = c;
            this.baseUrl = url;
            this.subject = subjLetter;
            this.catalogNumber = classNumber;
            this.section = classSection;
            this.toClass = toClass;
            this.coreqClass = coreqClass;
            this.flag = swap;
        }

        protected com.c.a.courses.Status swapClass(Object... params) {

            if (!CommonUtil.isLoggedIn()) return null;

            if (!CommonUtils.isBlank(baseUrl)) {

                String swapFlag = "N";
                if(flag){
                    swapFlag = "Y";
                }
                String target =
                        baseUrl.trim() + "/swapClass/" + CommonUtils.percentEncode(subject) + "/" +
                                CommonUtils.percentEncode(catalogNumber) + "/" + CommonUtils.percentEncode(section) + "/" +swapFlag;

                // For example, flag false, toClass "1234" and coreqClass "5678" give
                // ".../N?to=1234&coreq=5678".
                if(!CommonUtils.isBlank(toClass)){
                    target = target.trim()  + "?to=" + CommonUtils.percentEncode(toClass);
                }
                if(!CommonUtils.isBlank(coreqClass)){
                    target = target.trim()  + "&coreq=" + CommonUtils.percentEncode(coreqClass);
                }

                Request user_req = new Request(target.trim(), AuthCredentials.getInstance());
                Response response = ResponseStatus.fetchResponse(user_req, AppConfig.baseTimeout * 3L);

                if (response != null) {
                    // As in enrollClass, a 201 is accepted even when isError reports an error.
                    if (!response.isError() || response.getStatusCode() == HttpURLConnection.HTTP_CREATED) {

                        return com.c.a.courses.Status.wrap(response.getModel());

                    } else if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                        // A 401 logs out and returns null with nothing written to the error log.
                        CommonUtil.logoutIfAuthenticated(context);
                        return null;

                    } else {

                        DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + target);
                    }
                } else {

                    DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + baseUrl);
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return swapClass(params);
        }
    }

    /**
     * Enrolls in one class: the same /enrollClass request as EnrollClassTask, under the name the
     * detail screens use.
     */
    public static class AddClassTask extends EnrollClassTask {

        /**
         * The waitList argument is passed as EnrollClassTask's swap flag, so true sends "Y" as the
         * last path segment.
         */
        public AddClassTask(Context c, String url, String subjLetter, String classNumber, String classSection,
                            boolean waitList, String coreq) {
            super(c, url, subjLetter, classNumber, classSection, waitList, coreq);
        }
    }

    /**
     * Drops one class or several: classSection may hold a comma-separated list of class numbers,
     * which the /dropClass request passes on as they are.
     */
    public static class DropClassesTask extends DropClassTask {

        public DropClassesTask(Context c, String url, String subjLetter, String classNumber, String classSection,
                               String coreq) {
            super(c, url, subjLetter, classNumber, classSection, coreq);
        }
    }

    /**
     * Loads the details of one class, as ClassDetailsTask does; the result is a Classes.ClassEntry
     * or null.
     */
    public static class ClassDetailsRequest extends ClassDetailsTask {

        public ClassDetailsRequest(Context c, String url, String subjLetter, String classNumber, String classSection,
                                   String classId, boolean refresh) {
            super(c, url, subjLetter, classNumber, classSection, classId, refresh);
        }
    }

    /**
     * The term argument becomes termId, which must be non-blank for a request to be made.
     */
    public EnrollmentsTask (Context c, String url, String term, boolean refresh ){

        this.context = c;
        this.baseUrl = url;
        this.termId = term;
    }

    /**
     * Null when logged out. Otherwise it always returns the shared downloadList, which keeps its
     * earlier contents when termId or baseUrl is blank or the fetch fails.
     */
    protected List<EnrollmentList.Enrollment> fetchEnrollments(Object... params) {

        if (!CommonUtil.isLoggedIn()) return null;

        if ( !CommonUtils.isBlank(termId) && !CommonUtils.isBlank(baseUrl)) {

            String target = baseUrl.trim() + "/currentEnrollments/" + CommonUtils.percentEncode(termId);
            Request user_req = new Request(target.trim(), AuthCredentials.getInstance());
            // Redirects are followed only once the shared enrollment list has entries.
            user_req.setFollowRedirects(!PushNotificationStateStore.downloadList.isEmpty());
            user_req.setBufferSize(2009);
            Response response = ResponseStatus.fetchResponse(user_req, AppConfig.baseTimeout * 3L);

            if (response != null) {
                if (!response.isError()) {

                    EnrollmentList enrList = EnrollmentList.wrap(response.getModel());
                    // The list is replaced in a static synchronized method, so concurrent fetches
                    // do not interleave their clear and add steps.
                    storeEnrollments(enrList);
                } else if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){

                    // A 401 logs out without sending "error" progress; the cached list is still
                    // returned.
                    CommonUtil.logoutIfAuthenticated(context);

                } else{

                    DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + baseUrl);
                    // Other error statuses are logged and also reported as "error" progress,
                    // unlike most tasks here.
                    reportProgress("error");
                }
            } else {

                DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + baseUrl);
                // A missing response is reported the same way as an error status.
                reportProgress("error");
            }
        }

        return PushNotificationStateStore.downloadList;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchEnrollments(params);
    }

    /**
     * A null list adds nothing. A fetch's enrollments replace the shared list, so a repeat fetch for
     * the term, or two at once, leave one copy of each.
     */
    private static synchronized void storeEnrollments(EnrollmentList enrList){

        if(enrList != null){
            PushNotificationStateStore.downloadList.clear();
            EnrollmentList.Enrollment[] array = enrList.getEnrollments();
            for( EnrollmentList.Enrollment enr: array){
                PushNotificationStateStore.downloadList.add(enr);
            }
        }
    }

    private String baseUrl;
    private String termId;
    private Context context;

    /**
     * True only when the wait list has spots ("waitListAvail" > 0), no enrollment seats are open
     * ("enrollmentAvail" <= 0) and the status is not "E". For example, 3, 0 and "W" give true,
     * while 3, 2 and "W" give false. Any exception, such as a non-numeric value, gives false.
     */
    public static boolean isWaitListOpen(Classes.ClassEntry entry){

        boolean open = false;
        try{
            String toil = entry.getString("waitListAvail");
            String teil = entry.getString("enrollmentAvail");
            String status = entry.getString("enrollmentStatus");

            boolean enrolled = false;
            if(!CommonUtils.isBlank(status)){
                // A case-sensitive match on "E"; a blank status counts as not enrolled.
                enrolled = status.equals("E");
            }
            int openTOIL = 0;
            // Blank counts parse as 0, so a blank "waitListAvail" always gives false.
            if(!CommonUtils.isBlank(toil)){
                openTOIL = Integer.parseInt(toil);
            }
            int openTEIL = 0;
            if(!CommonUtils.isBlank(teil)){
                openTEIL = Integer.parseInt(teil);
            }
            if( openTOIL > 0 && openTEIL <= 0 && !enrolled){
                open = true;
            }

        }
        catch(Exception ex){
            ThrowableExtension.printStackTrace(ex);
            open = false;
        }
        return  open;
    }

    /**
     * True only when enrollment is full (total >= cap) and the wait list has room. For example,
     * 30/30 enrolled with 2/5 waiting gives true, and 29/30 gives false whatever the wait list
     * holds.
     */
    public static boolean hasOpenSeats(Classes.ClassEntry entry){

        String totalEnroll = entry.getEnrollmentTotal();
        String maxEnroll = entry.getEnrollmentCap();

        String waitListCount = entry.getWaitListTotal();
        String waitListCap = entry.getWaitListCap();

        // Blank values count as 0, so all-blank data gives 0 >= 0 but not 0 < 0, which is false.
        // Unlike isWaitListOpen, a non-numeric value throws NumberFormatException to the caller.
        int totalEnrollInt = 0;
        if(!CommonUtils.isBlank(totalEnroll)){
            totalEnrollInt = Integer.parseInt(totalEnroll);
        }

        int maxEnrollInt = 0;
        if(!CommonUtils.isBlank(maxEnroll)){
            maxEnrollInt = Integer.parseInt(maxEnroll);
        }

        int waitListCountInt = 0;
        if(!CommonUtils.isBlank(waitListCount)){
            waitListCountInt = Integer.parseInt(waitListCount);
        }

        int waitListCapInt = 0;
        if(!CommonUtils.isBlank(waitListCap)){
            waitListCapInt = Integer.parseInt(waitListCap);
        }

        if(totalEnrollInt >= maxEnrollInt &&
                waitListCountInt < waitListCapInt){
            return true;
        }
        return false;
    }
}
