-- FarmRush schema v2 (SQLite): the server that ran each match. '' means no server, and
-- markInterrupted treats those rows as its own.
ALTER TABLE match_history ADD COLUMN server_id TEXT NOT NULL DEFAULT '';
CREATE INDEX IF NOT EXISTS idx_history_status_server ON match_history (status, server_id);
