-- FarmRush schema v2 (MySQL/MariaDB): the server that ran each match. '' means no server, and
-- markInterrupted treats those rows as its own.
ALTER TABLE match_history ADD COLUMN server_id VARCHAR(64) NOT NULL DEFAULT '';
CREATE INDEX idx_history_status_server ON match_history (status, server_id);
