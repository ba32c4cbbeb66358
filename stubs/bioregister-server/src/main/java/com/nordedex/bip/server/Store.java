// Stand-in for the Bioregister server: the in-memory store (types, subtypes, fields, projects,
// uploads, registered clones and vectors), registration and the search over the stored entities.
package com.nordedex.bip.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {

    record Project(long id, String name) {}

    record Field(String code, String name, String type, boolean required) {}

    record SubType(int id, String name, String dbName, String owningClass, boolean canView, boolean canCreate, List<Field> fields) {}

    record Feature(String type, String description, String notes, int start, int end) {}

    /** One GenBank record of an uploaded file. */
    record Seq(String name, String description, String residues, boolean protein, boolean circular, List<Feature> features) {}

    record Upload(long id, String user, String fileName, List<Seq> records) {}

    static class Entity {
        long id;
        String bioregId;
        boolean vector;
        int type;
        SubType subType;
        String name;
        String description;
        Seq seq;
        Project project;
        Map<String, Object> props = new LinkedHashMap<>();
        String owner;
        LocalDate created = LocalDate.now();
    }

    /** What a registration gives: the entity (new or the existing duplicate), or errors. */
    record Result(Entity entity, boolean created, List<String> errors) {}

    static final Map<String, Integer> UPLOAD_TYPES = Map.of("dna", 0, "protein", 1, "nc-dna", 3, "c-rna", 4, "na", 5);
    static final Map<Integer, String> TYPE_NAMES = Map.of(0, "Coding DNA", 1, "Protein", 2, "Vector", 3, "Non-coding DNA", 4, "Coding RNA", 5, "Nucleotide");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);

    final boolean projectsRequired;
    final List<Project> projects = List.of(new Project(1, "Antibodies"), new Project(2, "Plasmids"), new Project(3, "Primers"));
    final Field projectField;
    final Field comments = new Field("comments", "Comments", "String", false);
    final List<SubType> subTypes;
    final Map<Long, Upload> uploads = new HashMap<>();
    final List<Entity> entities = new ArrayList<>();
    private long nextUploadId = System.currentTimeMillis();

    Store(boolean projectsRequired) {
        this.projectsRequired = projectsRequired;
        projectField = new Field("project", "Project", "Project", projectsRequired);
        subTypes = List.of(
                new SubType(11, "Antibody chain", "ANTIBODY_CHAIN", "Clone", true, true,
                        List.of(new Field("chainType", "Chain Type", "String", true), new Field("hostOrganism", "Host Organism", "String", false))),
                new SubType(12, "Primer", "PRIMER", "Clone", true, true, List.of(new Field("meltingTemperature", "Melting Temperature", "Double", false))),
                new SubType(13, "Archived sequence", "ARCHIVED_SEQUENCE", "Clone", true, false, List.of()),
                new SubType(21, "Expression vector", "EXPRESSION_VECTOR", "Vector", true, true,
                        List.of(new Field("promoter", "Promoter", "String", true), new Field("resistance", "Resistance", "String", false))),
                new SubType(22, "Cloning vector", "CLONING_VECTOR", "Vector", true, true, List.of()));
    }

    static String typeName(boolean vector) {
        return vector ? "Vector" : "Clone";
    }

    /** "Clone" or "Vector" in any case; null for anything else. */
    static Boolean isVector(String type) {
        return "vector".equalsIgnoreCase(type) ? Boolean.TRUE : "clone".equalsIgnoreCase(type) ? Boolean.FALSE : null;
    }

    /** A subtype of the type, named by its db name, name or id. */
    SubType subType(boolean vector, String key) {
        return subTypes.stream().filter(s -> s.owningClass().equals(typeName(vector)))
                .filter(s -> s.dbName().equalsIgnoreCase(key) || s.name().equalsIgnoreCase(key) || String.valueOf(s.id()).equals(key))
                .findFirst().orElse(null);
    }

    /** The project field, the root type's fields, then the subtype's. */
    List<Field> fields(SubType subType) {
        List<Field> fields = new ArrayList<>(List.of(projectField, comments));
        if (subType != null) {
            fields.addAll(subType.fields());
        }
        return fields;
    }

    List<Field> fields(List<Entity> list, SubType subType) {
        LinkedHashSet<Field> fields = new LinkedHashSet<>(fields(subType));
        if (subType == null) {
            list.forEach(e -> fields.addAll(fields(e.subType)));
        }
        return new ArrayList<>(fields);
    }

    Project project(String idOrName) {
        return projects.stream().filter(p -> String.valueOf(p.id()).equals(idOrName) || p.name().equals(idOrName)).findFirst().orElse(null);
    }

    Upload addUpload(String user, String fileName, List<Seq> records) {
        Upload upload = new Upload(nextUploadId++, user, fileName, records);
        uploads.put(upload.id(), upload);
        return upload;
    }

    Entity entity(boolean vector, long id) {
        return entities.stream().filter(e -> e.vector == vector && e.id == id).findFirst().orElse(null);
    }

    Entity entity(boolean vector, String bioregId) {
        return entities.stream().filter(e -> e.vector == vector && e.bioregId.equalsIgnoreCase(bioregId)).findFirst().orElse(null);
    }

    /**
     * Reads the value of each field from the input into props; the project is read separately. Adds a
     * message for each missing required or malformed value.
     */
    Map<String, Object> readProps(List<Field> fields, Function<Field, String> input, List<String> errors) {
        Map<String, Object> props = new LinkedHashMap<>();
        for (Field field : fields) {
            if (field.code().equals("project")) {
                continue;
            }
            String value = input.apply(field);
            if (value == null || value.isBlank()) {
                if (field.required()) {
                    errors.add(field.name() + " is required");
                }
            } else if ("Double".equals(field.type())) {
                try {
                    props.put(field.code(), Double.parseDouble(value.trim()));
                } catch (NumberFormatException e) {
                    errors.add(field.name() + " must be a number: " + value);
                }
            } else {
                props.put(field.code(), value.trim());
            }
        }
        return props;
    }

    /** Registers the uploaded sequence; an equal sequence registered before is returned, not created. */
    Result register(String user, Seq seq, boolean vector, int type, SubType subType, Project project,
                    Function<Field, String> input, List<String> errors) {
        if (subType != null && !subType.canCreate()) {
            errors.add("Entities of subtype " + subType.name() + " cannot be created");
        }
        if (vector && seq.protein()) {
            errors.add("A vector needs a nucleotide sequence");
        } else if (!vector && seq.protein() != (type == 1)) {
            errors.add("The sequence of " + seq.name() + " does not fit the type " + TYPE_NAMES.get(type));
        }
        if (projectsRequired && project == null) {
            errors.add("Project is required");
        }
        Map<String, Object> props = readProps(fields(subType), input, errors);
        if (!errors.isEmpty()) {
            return new Result(null, false, errors);
        }
        for (Entity e : entities) {
            if (e.vector == vector && e.seq.residues().equalsIgnoreCase(seq.residues())) {
                return new Result(e, false, errors);
            }
        }
        Entity e = new Entity();
        e.id = entities.size() + 1;
        e.bioregId = String.format("%s-%06d", vector ? "VEC" : "CLN", entities.stream().filter(x -> x.vector == vector).count() + 1);
        e.vector = vector;
        e.type = vector ? 2 : type;
        e.subType = subType;
        e.name = seq.name();
        e.description = seq.description();
        e.seq = seq;
        e.project = project;
        e.props = props;
        e.owner = user;
        entities.add(e);
        return new Result(e, true, errors);
    }

    // ---- JSON shapes read by the plug-in (SequenceSearchDto, VectorSearchDto, VectorRecordInfoDto)

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Object json(Project p) {
        return p == null ? null : obj("id", p.id(), "name", p.name());
    }

    static Object json(SubType s) {
        return s == null ? null : obj("id", s.id(), "name", s.name(), "dbName", s.dbName());
    }

    static List<Object> features(Seq seq) {
        return seq.features().stream().map(f -> (Object) obj("type", f.type(), "description", f.description(),
                "notes", f.notes(), "start", f.start(), "end", f.end())).toList();
    }

    static Map<String, Object> json(Entity e) {
        if (e.vector) {
            return obj("id", e.id, "bioregId", e.bioregId, "name", e.name, "dateCreated", DATE.format(e.created),
                    "subType", json(e.subType), "sequence", obj("sequence", e.seq.residues(), "circular", e.seq.circular(),
                            "project", json(e.project), "features", features(e.seq)));
        }
        return obj("id", e.id, "bioregId", e.bioregId, "name", e.name, "description", e.description,
                "sequence", e.seq.protein() ? null : e.seq.residues(), "proteinSequence", e.seq.protein() ? e.seq.residues() : null,
                "dateCreated", DATE.format(e.created), "circular", e.seq.circular(), "type", e.type,
                "subType", json(e.subType), "project", json(e.project), "features", features(e.seq));
    }

    // ---- search: the query SearchUtils builds, e.g. "( name ilike ? OR bioregId = ? ) and deleted = ?"

    static String value(Entity e, String field) {
        return switch (field) {
            case "bioregId" -> e.bioregId;
            case "name" -> e.name;
            case "project" -> e.project == null ? null : e.project.name();
            case "subType" -> e.subType == null ? null : e.subType.name();
            case "type" -> String.valueOf(e.type);
            case "deleted" -> "false";
            default -> throw new IllegalArgumentException("Unknown search field: " + field);
        };
    }

    List<Entity> find(boolean vector, JsonNode body) {
        Predicate<Entity> where = new QueryParser(body.path("query").asText(), body.path("parameters")).parse();
        int offset = body.path("offset").asInt(0);
        int limit = body.path("limit").asInt(100);
        return entities.stream().filter(e -> e.vector == vector).filter(where).skip(offset).limit(limit).toList();
    }

    /** or := and ("or" and)*; and := atom ("and" atom)*; atom := "(" or ")" | field ("=" | "ilike") "?" */
    static final class QueryParser {
        private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|=|'?\\?'?|[A-Za-z_][A-Za-z0-9_]*)");
        private final List<String> tokens = new ArrayList<>();
        private final JsonNode parameters;
        private int pos;
        private int parameter;

        QueryParser(String query, JsonNode parameters) {
            this.parameters = parameters;
            Matcher m = TOKEN.matcher(query);
            int end = 0;
            while (m.find() && m.start() == end) {
                tokens.add(m.group(1).replace("'", ""));
                end = m.end();
            }
            if (!query.substring(end).isBlank()) {
                throw new IllegalArgumentException("Cannot read the query at: " + query.substring(end));
            }
        }

        Predicate<Entity> parse() {
            Predicate<Entity> p = or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("Unexpected " + tokens.get(pos) + " in the query");
            }
            if (parameter != parameters.size()) {
                throw new IllegalArgumentException("The query has " + parameter + " parameters, " + parameters.size() + " were given");
            }
            return p;
        }

        private boolean next(String word) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private String take() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("The query ends too early");
            }
            return tokens.get(pos++);
        }

        private Predicate<Entity> or() {
            Predicate<Entity> p = and();
            while (next("or")) {
                p = p.or(and());
            }
            return p;
        }

        private Predicate<Entity> and() {
            Predicate<Entity> p = atom();
            while (next("and")) {
                p = p.and(atom());
            }
            return p;
        }

        private Predicate<Entity> atom() {
            if (next("(")) {
                Predicate<Entity> p = or();
                if (!next(")")) {
                    throw new IllegalArgumentException("Missing ) in the query");
                }
                return p;
            }
            String field = take();
            value(new Entity(), field); // fails on an unknown field
            String op = take().toLowerCase(Locale.ROOT);
            if (!"?".equals(take()) || !(op.equals("=") || op.equals("ilike"))) {
                throw new IllegalArgumentException("Expected \"" + field + " = ?\" or \"" + field + " ilike ?\"");
            }
            if (parameter >= parameters.size()) {
                throw new IllegalArgumentException("Too few parameters for the query");
            }
            String param = parameters.get(parameter++).asText();
            if (op.equals("=")) {
                return e -> param.equals(value(e, field));
            }
            StringBuilder regex = new StringBuilder();
            for (char c : param.toCharArray()) {
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            Pattern like = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
            return e -> value(e, field) != null && like.matcher(value(e, field)).matches();
        }
    }
}
