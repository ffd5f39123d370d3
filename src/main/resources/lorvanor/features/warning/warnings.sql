-- name: insert-warning!
INSERT INTO analysis_warnings (analysis_id, name, description, category)
VALUES (:analysis_id, :name, :description, :category)

-- name: select-warnings-by-analysis
SELECT name, description, category FROM analysis_warnings WHERE analysis_id = :analysis_id ORDER BY id
