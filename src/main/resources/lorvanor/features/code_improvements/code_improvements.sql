-- name: get-code-improvements-by-project
SELECT * FROM code_improvements WHERE project_id = :project_id ORDER BY id

-- name: get-code-improvements-by-project-and-type
SELECT * FROM code_improvements
WHERE project_id = :project_id AND improvement_type = :improvement_type AND language = :language
ORDER BY id

-- name: insert-code-improvement!
INSERT INTO code_improvements (project_id, improvement_type, language, filename, commit_hash, basic_date_time,
                               commit_title, commit_full_message, diff, training_data, model_score)
VALUES (:project_id, :improvement_type, :language, :filename, :commit_hash, :basic_date_time,
        :commit_title, :commit_full_message, :diff, :training_data, :model_score)

-- name: delete-code-improvements!
DELETE FROM code_improvements WHERE project_id = :project_id
