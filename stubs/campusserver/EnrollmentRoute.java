/*
 * Stands in for the campus platform's enrollment service (the EnrollmentModule url, here
 * /enrollment): a term's classes are data/enrollment/termClasses/<term>; the student's current
 * enrollments start from data/enrollment/currentEnrollments/<term> (class number, status, whether
 * enrolled directly, the related class) and the shopping cart starts empty. The class search
 * filters the classes by the posted search parameters and pages them; classes are found by number;
 * adding to and dropping from the cart, enrolling, dropping and swapping change the cart and the
 * enrollments that the list requests return, and each answers with a status (responseCode "0", or
 * "1" and the reason). Terms, campuses, careers, subjects and the institution are left to the data
 * files.
 */
package campusserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnrollmentRoute implements CampusServer.Route {

    /** Classes a search page holds. */
    public static final int PAGE_SIZE = 30;

    /** Search parameters that name a class field (the co-requisite search sends catalogNo). */
    private static final String[][] SEARCH_FIELDS = {{"institution", "institution"}, {"termNo", "termNo"},
            {"subject", "subject"}, {"catalogNbr", "catalogNbr"}, {"catalogNo", "catalogNbr"}, {"campus", "campus"},
            {"instructionMode", "instructionMode"}, {"acadCareer", "acadCareer"}};

    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    private final Gson gson = new Gson();
    private final File dir;
    /** Term -> its classes, read on first use. */
    private final Map<String, List<Map<String, Object>>> classes = new LinkedHashMap<>();
    /**
     * Term -> class number -> what the enrollment adds to the class: enrollmentStatus ("E" enrolled,
     * "W" wait-listed), isParent ("Y" enrolled directly, "N" along with its co-requisite class) and
     * relatedClassNo (the class enrolled with it); in enrollment order.
     */
    private final Map<String, Map<String, Map<String, String>>> enrollments = new LinkedHashMap<>();
    /** Term -> the class numbers in the shopping cart, in the order added. */
    private final Map<String, Set<String>> carts = new LinkedHashMap<>();

    public EnrollmentRoute(File dataDir) {
        dir = new File(dataDir, "enrollment");
    }

    @Override
    public CampusServer.Answer answer(CampusServer.Request request) throws IOException {
        String[] part = request.path.substring("/enrollment/".length()).split("/");
        switch (part[0]) {
            case "search":
                return search(request);
            case "classes":
                return part.length == 5 ? classList(byNumber(part[1], part[2], part[3].split("\\|"))) : null;
            case "listShoppingCart":
                return part.length == 2
                        ? classList(byNumber(null, part[1], cart(part[1]).toArray(new String[0]))) : null;
            case "currentEnrollments":
                return part.length == 2 ? currentEnrollments(part[1]) : null;
            case "addToShoppingCart":
                return part.length == 5 ? addToCart(part[1], part[2], part[3]) : null;
            case "dropFromShoppingCart":
                return part.length == 5 ? dropFromCart(part[2], part[3]) : null;
            case "enrollClass":
                return part.length == 5
                        ? enroll(part[1], part[2], part[3], "Y".equals(part[4]), request.param("coreq")) : null;
            case "dropClass":
                return part.length == 4 ? drop(part[2], part[3], request.param("coreq")) : null;
            case "swapClass":
                return part.length == 5 ? swap(part[1], part[2], part[3], "Y".equals(part[4]), request.param("to"),
                        request.param("coreq")) : null;
            default:
                return null;
        }
    }

    /** One page of the classes (of every term) that match each sent class field and meeting day. */
    private CampusServer.Answer search(CampusServer.Request request) throws IOException {
        Map<String, Object> body = gson.fromJson(request.body, new TypeToken<Map<String, Object>>() { }.getType());
        Object parameters = body == null ? null : body.get("searchparameters");
        Map<?, ?> criteria = parameters instanceof Map ? (Map<?, ?>) parameters : Map.of();
        String[] terms = new File(dir, "termClasses").list();
        Arrays.sort(terms);
        List<Map<String, Object>> found = new ArrayList<>();
        for (String term : terms) {
            for (Map<String, Object> entry : termClasses(term)) {
                if (matches(entry, criteria)) {
                    found.add(entry);
                }
            }
        }
        int page = request.param("page") == null ? 1 : Integer.parseInt(request.param("page"));
        int from = Math.min(found.size(), (page - 1) * PAGE_SIZE);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("total", String.valueOf(found.size()));
        answer.put("ClassList", found.subList(from, Math.min(found.size(), from + PAGE_SIZE)));
        return CampusServer.Answer.ok(gson.toJson(answer));
    }

    private static boolean matches(Map<String, Object> entry, Map<?, ?> criteria) {
        for (String[] field : SEARCH_FIELDS) {
            Object wanted = criteria.get(field[0]);
            if (wanted != null && !String.valueOf(wanted).equalsIgnoreCase(String.valueOf(entry.get(field[1])))) {
                return false;
            }
        }
        for (String day : DAYS) {
            if ("Y".equals(criteria.get(day)) && !meetsOn(entry, day)) {
                return false;
            }
        }
        return true;
    }

    private static boolean meetsOn(Map<String, Object> entry, String day) {
        Object meetings = entry.get("classMeeting");
        for (Object meeting : meetings instanceof List ? (List<?>) meetings : List.of()) {
            if (meeting instanceof Map && "Y".equals(((Map<?, ?>) meeting).get(day))) {
                return true;
            }
        }
        return false;
    }

    private CampusServer.Answer currentEnrollments(String term) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> enrollment : enrollments(term).entrySet()) {
            for (Map<String, Object> entry : byNumber(null, term, new String[] {enrollment.getKey()})) {
                Map<String, Object> record = new LinkedHashMap<>(entry);
                record.putAll(enrollment.getValue());
                list.add(record);
            }
        }
        return CampusServer.Answer.ok(gson.toJson(Map.of("EnrollmentList", list)));
    }

    private CampusServer.Answer addToCart(String institution, String term, String classNo) throws IOException {
        List<Map<String, Object>> found = byNumber(institution, term, new String[] {classNo});
        if (found.isEmpty()) {
            return status("1", "Class " + classNo + " is not offered in term " + term + ".");
        }
        if (!cart(term).add(classNo)) {
            return status("1", describe(found.get(0)) + " is already in your shopping cart.");
        }
        return status("0", describe(found.get(0)) + " was added to your shopping cart.");
    }

    private CampusServer.Answer dropFromCart(String term, String classNo) throws IOException {
        if (!cart(term).remove(classNo)) {
            return status("1", "Class " + classNo + " is not in your shopping cart.");
        }
        return status("0", describe(term, classNo) + " was removed from your shopping cart.");
    }

    /** Enrolls in the class and its co-requisite, or in neither. */
    private CampusServer.Answer enroll(String institution, String term, String classNo, boolean waitList, String coreq)
            throws IOException {
        List<String> numbers = withCoreq(classNo, coreq);
        List<Map<String, Object>> found = byNumber(institution, term, numbers.toArray(new String[0]));
        if (found.size() < numbers.size()) {
            return status("1", "Class " + String.join(", ", numbers) + " is not offered in term " + term + ".");
        }
        String refused = refusal(term, found, waitList);
        if (refused != null) {
            return status("1", refused);
        }
        take(term, found, waitList);
        return status("0", describe(found.get(0)) + " was added to your schedule.");
    }

    /** Drops the classes (a comma-separated list) and the co-requisite, or none of them. */
    private CampusServer.Answer drop(String term, String classNumbers, String coreq) throws IOException {
        List<String> numbers = withCoreq(classNumbers, coreq);
        for (String number : numbers) {
            if (!enrollments(term).containsKey(number)) {
                return status("1", "You are not enrolled in class " + number + ".");
            }
        }
        for (String number : numbers) {
            release(term, number);
        }
        return status("0", describe(term, numbers.get(0)) + " was dropped from your schedule.");
    }

    /** Drops the enrolled class and enrolls in the class "to" (and its co-requisite) in one step. */
    private CampusServer.Answer swap(String institution, String term, String classNo, boolean waitList, String to,
            String coreq) throws IOException {
        if (!enrollments(term).containsKey(classNo)) {
            return status("1", "You are not enrolled in class " + classNo + ".");
        }
        List<String> numbers = withCoreq(to, coreq);
        List<Map<String, Object>> found = byNumber(institution, term, numbers.toArray(new String[0]));
        if (to == null || found.size() < numbers.size()) {
            return status("1", "Class " + to + " is not offered in term " + term + ".");
        }
        String refused = refusal(term, found, waitList);
        if (refused != null) {
            return status("1", refused);
        }
        release(term, classNo);
        take(term, found, waitList);
        return status("0", describe(term, classNo) + " was swapped for " + describe(found.get(0)) + ".");
    }

    /** Why the classes can't be taken: one is taken already, or full (its wait list too, when wait-listing). */
    private String refusal(String term, List<Map<String, Object>> found, boolean waitList) throws IOException {
        for (Map<String, Object> entry : found) {
            if (enrollments(term).containsKey(entry.get("classNo"))) {
                return "You are already enrolled in " + describe(entry) + ".";
            }
            boolean full = count(entry, "enrollmentTotal") >= count(entry, "enrollmentCap");
            if (full && (!waitList || count(entry, "waitListTotal") >= count(entry, "waitListCap"))) {
                return describe(entry) + " is full.";
            }
        }
        return null;
    }

    /**
     * Enrolls in the class and its co-requisite (found[1], if any) as related classes; in a full
     * class the student is put on its wait list.
     */
    private void take(String term, List<Map<String, Object>> found, boolean waitList) throws IOException {
        for (int i = 0; i < found.size(); i++) {
            Map<String, Object> entry = found.get(i);
            boolean full = count(entry, "enrollmentTotal") >= count(entry, "enrollmentCap");
            String counter = waitList && full ? "waitListTotal" : "enrollmentTotal";
            entry.put(counter, String.valueOf(count(entry, counter) + 1));
            Map<String, String> enrollment = new LinkedHashMap<>();
            enrollment.put("enrollmentStatus", waitList && full ? "W" : "E");
            enrollment.put("isParent", i == 0 ? "Y" : "N");
            if (found.size() > 1) {
                enrollment.put("relatedClassNo", (String) found.get(i == 0 ? 1 : 0).get("classNo"));
            }
            enrollments(term).put((String) entry.get("classNo"), enrollment);
        }
    }

    private void release(String term, String classNo) throws IOException {
        String status = enrollments(term).remove(classNo).get("enrollmentStatus");
        Map<String, Object> entry = byNumber(null, term, new String[] {classNo}).get(0);
        String counter = "W".equals(status) ? "waitListTotal" : "enrollmentTotal";
        entry.put(counter, String.valueOf(Math.max(0, count(entry, counter) - 1)));
    }

    private static List<String> withCoreq(String classNumbers, String coreq) {
        List<String> numbers = new ArrayList<>(Arrays.asList(String.valueOf(classNumbers).split(",")));
        if (coreq != null && !coreq.isEmpty()) {
            numbers.add(coreq);
        }
        return numbers;
    }

    /** The term's classes with the numbers, in the order asked (of the institution when one is given). */
    private List<Map<String, Object>> byNumber(String institution, String term, String[] numbers) throws IOException {
        List<Map<String, Object>> found = new ArrayList<>();
        for (String number : numbers) {
            for (Map<String, Object> entry : termClasses(term)) {
                if (number.equals(entry.get("classNo")) && (institution == null
                        || institution.equalsIgnoreCase(String.valueOf(entry.get("institution"))))) {
                    found.add(entry);
                }
            }
        }
        return found;
    }

    private List<Map<String, Object>> termClasses(String term) throws IOException {
        if (!classes.containsKey(term)) {
            Map<String, List<Map<String, Object>>> file = read("termClasses/" + term,
                    new TypeToken<Map<String, List<Map<String, Object>>>>() { });
            classes.put(term, file == null ? new ArrayList<>() : file.get("ClassList"));
        }
        return classes.get(term);
    }

    private Map<String, Map<String, String>> enrollments(String term) throws IOException {
        if (!enrollments.containsKey(term)) {
            Map<String, Map<String, String>> byNumber = new LinkedHashMap<>();
            Map<String, List<Map<String, String>>> file = read("currentEnrollments/" + term,
                    new TypeToken<Map<String, List<Map<String, String>>>>() { });
            if (file != null) {
                for (Map<String, String> enrollment : file.get("EnrollmentList")) {
                    byNumber.put(enrollment.remove("classNo"), enrollment);
                }
            }
            enrollments.put(term, byNumber);
        }
        return enrollments.get(term);
    }

    private Set<String> cart(String term) {
        return carts.computeIfAbsent(term, key -> new LinkedHashSet<>());
    }

    private <T> T read(String path, TypeToken<T> type) throws IOException {
        File file = new File(dir, path);
        return file.isFile()
                ? gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), type.getType()) : null;
    }

    private CampusServer.Answer classList(List<Map<String, Object>> list) {
        return CampusServer.Answer.ok(gson.toJson(Map.of("ClassList", list)));
    }

    private CampusServer.Answer status(String code, String message) {
        Map<String, String> status = new LinkedHashMap<>();
        status.put("responseCode", code);
        status.put("responseMessage", message);
        return CampusServer.Answer.ok(gson.toJson(Map.of("status", status)));
    }

    private static int count(Map<String, Object> entry, String field) {
        Object value = entry.get(field);
        return value == null || String.valueOf(value).isEmpty() ? 0 : Integer.parseInt(String.valueOf(value));
    }

    private String describe(String term, String classNo) throws IOException {
        return describe(byNumber(null, term, new String[] {classNo}).get(0));
    }

    /** "Cell Biology (BIO 2010-001)". */
    private static String describe(Map<String, Object> entry) {
        return entry.get("classTitle") + " (" + entry.get("subject") + " " + entry.get("catalogNbr") + "-"
                + entry.get("classSection") + ")";
    }
}
