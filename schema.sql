-- Database objects the server needs: PostGIS and the composite types the data types bind.
CREATE EXTENSION IF NOT EXISTS postgis;
CREATE TYPE cluster          AS (ids text[]);
CREATE TYPE flock            AS (members text[], centroid text);
CREATE TYPE period           AS (timepoint timestamp, duration float8);
CREATE TYPE reach_plot_entry AS (id text, reach_dist float8, core_dist float8);
CREATE TYPE reach_plot       AS (entries reach_plot_entry[]);
CREATE TYPE tpattern         AS (regions text[], min_t float8[], max_t float8[], support integer);
CREATE TYPE cpattern         AS (regions text[], min_v float8[], max_v float8[], support integer);
